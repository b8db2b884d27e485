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

  // The setters are called by name: inside the class, leftComponent/rightComponent would be JSplitPane's fields.
  var firstComponent: JComponent?
    get() = getLeftComponent() as JComponent?
    set(value) = setLeftComponent(value)

  var secondComponent: JComponent?
    get() = getRightComponent() as JComponent?
    set(value) = setRightComponent(value)
}
