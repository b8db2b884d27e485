// Stand-in for the host platform's OnePixelSplitter: a split pane with a thin divider.
package com.intellij.ui

import javax.swing.JComponent
import javax.swing.JSplitPane

open class OnePixelSplitter(vertical: Boolean = false, proportion: Float = 0.5f) :
  JSplitPane(if (vertical) VERTICAL_SPLIT else HORIZONTAL_SPLIT) {
  init {
    resizeWeight = proportion.toDouble()
    dividerSize = 1
    border = null
  }

  var firstComponent: JComponent?
    get() = leftComponent as JComponent?
    set(value) { leftComponent = value }

  var secondComponent: JComponent?
    get() = rightComponent as JComponent?
    set(value) { rightComponent = value }
}
