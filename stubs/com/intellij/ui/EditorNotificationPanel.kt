// Stand-in for the host platform's notification panel: a coloured strip with a text and a close action.
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  val label = JLabel()
  var closeAction: Runnable? = null
    private set

  init { this.background = background; add(label) }

  fun setText(text: String) { label.text = text }
  fun setCloseAction(action: Runnable) { closeAction = action }
}
