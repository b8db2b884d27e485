// Stand-in for the host platform's SimpleToolWindowPanel: a panel with an optional toolbar and one content.
package com.intellij.openapi.ui

import com.intellij.openapi.actionSystem.DataProvider
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class SimpleToolWindowPanel(private val vertical: Boolean, borderless: Boolean = false) : JPanel(BorderLayout()), DataProvider {
  private var content: JComponent? = null
  private var toolbar: JComponent? = null

  /** The content, or the panel itself while there is none (what is added to it is shown). */
  open val component: JComponent? get() = content ?: this

  fun setContent(c: JComponent) {
    content?.let { remove(it) }
    content = c
    add(c, BorderLayout.CENTER)
    revalidate()
    repaint()
  }

  fun getContent(): JComponent? = content

  fun setToolbar(c: JComponent?) {
    toolbar?.let { remove(it) }
    toolbar = c
    if (c != null) add(c, if (vertical) BorderLayout.NORTH else BorderLayout.WEST)
    revalidate()
    repaint()
  }

  fun getToolbar(): JComponent? = toolbar

  override fun getData(dataId: String): Any? = null
}
