package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.platform.execution.frontend.split.FrontendConsoleViewImpl
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.editors.toEditorOrNull

/** Consoles of backend run content: a console over the editor of a backend text control. */
object ThinClientRunContentHost {
  private val frozenState = object : ConsoleState() {
    override fun isFinished(): Boolean = false
    override fun isRunning(): Boolean = false
    override fun attachTo(console: ConsoleView, processHandler: ProcessHandler): ConsoleState = this
  }

  /** A console showing the text control [textControlId]; without one, an empty console. */
  @JvmStatic
  fun createTextControlConsole(project: Project, textControlId: TextControlId?, state: ConsoleState = frozenState): ConsoleView {
    val editor = textControlId?.toEditorOrNull() ?: EditorFactory.getInstance().createViewer(Document(), project)
    return FrontendConsoleViewImpl(project, state, editor as EditorEx)
  }
}
