// Stand-in for the host platform's tool-window decorator: the window's component with an optional header above it.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl(content: JComponent) : JPanel(BorderLayout()) {
  init { add(content) }

  var headerComponent: JComponent? = null
    set(value) {
      field?.let(::remove)
      field = value
      value?.let { add(it, BorderLayout.NORTH) }
      revalidate()
    }
}
