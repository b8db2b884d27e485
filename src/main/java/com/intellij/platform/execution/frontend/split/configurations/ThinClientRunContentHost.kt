package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.execution.frontend.split.FrontendConsoleViewImpl
import com.intellij.platform.execution.frontend.split.ThinClientExternalSystemHost
import com.intellij.platform.execution.frontend.split.ThinClientExternalSystemManager
import com.jetbrains.codeWithMe.model.BackendRunContentModel
import com.jetbrains.codeWithMe.model.BackendRunProcessModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.editors.toEditorOrNull

/** Backend run content on the front end: consoles over backend text controls, and the backend's external-system tasks. */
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

  /**
   * Runs the backend's external-system task of [process] through the proxy manager: its model id goes on the
   * execution settings, and the process model on the task, where the test console looks for its framework.
   */
  fun runExternalSystemTask(project: Project, process: BackendRunProcessModel) {
    val settings = ExternalSystemTaskExecutionSettings().apply {
      externalSystemIdString = ThinClientExternalSystemManager.SYSTEM_ID.id
      externalProjectPath = project.basePath
      taskNames = listOf(process.taskName)
      putUserData(ThinClientExternalSystemHost.MODEL_ID_KEY, process.externalSystemTaskId)
      putUserData(ThinClientExternalSystemHost.PROCESS_MODEL, process)
    }
    ExternalSystemUtil.runTask(settings, project, ThinClientExternalSystemManager.SYSTEM_ID, process.executionId)
  }

  /** Starts the proxy of each external-system task the backend runs. */
  class Listener : SolutionExtListener<BackendRunContentModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: BackendRunContentModel) {
      model.processes.advise(lifetime) { process ->
        if (process.externalSystemTaskId != null) runExternalSystemTask(session.project, process)
      }
    }
  }
}
