// Stand-in for the host platform's JBPanelWithEmptyText: a panel that shows a status text while it holds nothing else.
package com.intellij.ui.components

import com.intellij.util.ui.StatusText
import java.awt.LayoutManager
import javax.swing.JPanel

open class JBPanelWithEmptyText(layout: LayoutManager) : JPanel(layout) {
  val emptyText: StatusText = StatusText()

  init {
    add(emptyText.component)
  }
}
