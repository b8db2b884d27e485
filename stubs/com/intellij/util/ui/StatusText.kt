// Stand-in for the host platform's StatusText: lines of text and links shown in an empty component.
package com.intellij.util.ui

import com.intellij.ui.SimpleTextAttributes
import java.awt.Cursor
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

open class StatusText {
  /** The labels, one per line; a line with a listener is a clickable link. */
  val component: JComponent = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS); isOpaque = false }

  val text: String get() = component.components.filterIsInstance<JLabel>().joinToString("\n") { it.text }

  fun appendText(text: String): StatusText = appendLine(text, SimpleTextAttributes.REGULAR_ATTRIBUTES, null)

  fun appendText(text: String, attributes: SimpleTextAttributes): StatusText = appendLine(text, attributes, null)

  fun appendSecondaryText(text: String, attributes: SimpleTextAttributes, listener: ActionListener?): StatusText =
    appendLine(text, attributes, listener)

  /**
   * Each call adds its own label line, and only the foreground colour of attributes is used; on
   * the platform, appendText adds a fragment to the current line.
   */
  fun appendLine(text: String, attributes: SimpleTextAttributes, listener: ActionListener?): StatusText {
    val label = JLabel(text).apply {
      attributes.fgColor?.let { foreground = it }
      alignmentX = 0.5f
    }
    if (listener != null) {
      label.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
      label.addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = listener.actionPerformed(ActionEvent(label, ActionEvent.ACTION_PERFORMED, text))
      })
    }
    component.add(label)
    return this
  }

  fun clear(): StatusText { component.removeAll(); return this }
}
