// Stand-in for the host platform's DialogWrapper, headless: show() prints the dialog as text and keeps it
// open until a host command presses one of its buttons (clickOk / clickCancel).
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextField

abstract class DialogWrapper(
  project: Project?,
  parentComponent: Component?,
  canBeParent: Boolean,
  ideModalityType: IdeModalityType,
  createSouth: Boolean,
) {
  constructor(project: Project?, canBeParent: Boolean) : this(project, null, canBeParent, IdeModalityType.IDE, true)
  enum class IdeModalityType { IDE, PROJECT, MODELESS }

  var title: String = ""
  private var okText = "OK"
  private var cancelText = "Cancel"
  /** The dialog's content: the center panel made by [init]. */
  val contentPane = JPanel(BorderLayout())
  var exitCode = -1
    private set

  fun setSize(width: Int, height: Int) { contentPane.preferredSize = java.awt.Dimension(width, height) }
  fun setOKButtonText(text: String) { okText = text }
  fun setCancelButtonText(text: String) { cancelText = text }

  protected fun init() {
    createCenterPanel()?.let { contentPane.add(it, BorderLayout.CENTER) }
  }

  protected abstract fun createCenterPanel(): JComponent?

  /** Applies the center panel's bindings and closes the dialog. */
  protected open fun doOKAction() {
    contentPane.components.filterIsInstance<DialogPanel>().forEach { it.apply() }
    close(OK_EXIT_CODE)
  }

  fun show() {
    open += this
    println(asText())
  }

  fun clickOk() = doOKAction()
  fun clickCancel() = close(CANCEL_EXIT_CODE)

  fun close(exitCode: Int) {
    this.exitCode = exitCode
    open -= this
  }

  /** The title, one line per shown row (labels, combo boxes with the selected item starred, text fields) and the buttons. */
  fun asText(): String {
    fun describe(c: Component): String? = when (c) {
      is JLabel -> c.text
      is JComboBox<*> -> (0 until c.itemCount).joinToString(" | ", "[", "]") { i -> c.getItemAt(i).let { if (it == c.selectedItem) "*$it" else "$it" } }
      is JTextField -> "[${c.text}]"
      else -> null
    }
    fun rows(c: Container): List<String> = c.components.filter { it.isVisible }.flatMap { child ->
      val parts = (child as? Container)?.components?.filter { it.isVisible }?.mapNotNull(::describe).orEmpty()
      if (child is DialogPanel) rows(child) else if (parts.isNotEmpty()) listOf("dialog row: " + parts.joinToString(" ")) else emptyList()
    }
    return (listOf("dialog: $title") + rows(contentPane) + "dialog buttons: [$okText] [$cancelText]").joinToString("\n")
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1

    /** The dialogs shown and not closed yet, the newest last. */
    val open: MutableList<DialogWrapper> = CopyOnWriteArrayList()
  }
}
