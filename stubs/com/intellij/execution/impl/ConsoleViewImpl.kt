// Stand-in for the host platform's console implementation: an editor created on first use of the component, printing into its
// document on the Swing thread; console states.
package com.intellij.execution.impl

import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.JComponent

abstract class ConsoleState {
  abstract fun isFinished(): Boolean
  abstract fun isRunning(): Boolean
  abstract fun attachTo(console: ConsoleView, processHandler: ProcessHandler): ConsoleState

  /** The state of a console no process is attached to yet. */
  open class NotStartedStated : ConsoleState() {
    override fun isFinished() = false
    override fun isRunning() = false
    override fun attachTo(console: ConsoleView, processHandler: ProcessHandler): ConsoleState =
      if (console is ConsoleViewImpl) attachTo(console, processHandler) else this
    open fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState = this
  }
}

open class ConsoleViewImpl(val project: Project, scope: GlobalSearchScope, viewer: Boolean, val state: ConsoleState, filters: Boolean) : ConsoleView {
  protected var myCancelStickToEnd = false
  val consoleEditor: EditorEx by lazy { doCreateConsoleEditor().also { rehighlightHyperlinksAndFoldings() } }
  override val component: JComponent get() = consoleEditor.scrollPane
  protected open fun doCreateConsoleEditor(): EditorEx = EditorFactory.getInstance().createViewer(com.intellij.openapi.editor.Document(), project) as EditorEx
  protected open fun rehighlightHyperlinksAndFoldings() {}
  protected open fun type(editor: Editor, text: String) = editor.document.insertString(editor.document.textLength, text)
  protected fun isStickingToEnd(editor: EditorEx) = true
  protected fun scrollToEnd() = println("console: scrolled to end")
  /** Text printed from any thread is added to the document on the Swing thread, in order. */
  override fun print(text: String, contentType: ConsoleViewContentType) {
    val add = { consoleEditor.document.insertString(consoleEditor.document.textLength, text) }
    if (javax.swing.SwingUtilities.isEventDispatchThread()) add() else javax.swing.SwingUtilities.invokeLater(add)
  }
  override fun dispose() = println("console: disposed")
}

object ConsoleViewUtil { @JvmStatic fun setupConsoleEditor(editor: EditorEx, foldingOutline: Boolean, lineMarkerArea: Boolean) {} }

object ConsoleTokenUtil {
  @JvmStatic fun saveTokenType(highlighter: RangeHighlighterEx, type: ConsoleViewContentType) { highlighter.data["CONTENT_TYPE"] = type }
}
