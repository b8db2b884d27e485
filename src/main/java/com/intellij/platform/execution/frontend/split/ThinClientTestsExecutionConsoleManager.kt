/*
 * Supplies the test-results console for thin-client external-system tasks whose backend process
 * model names a test framework. isApplicableFor and attachExecutionConsole both read that model
 * from the task's user data under PROCESS_MODEL. attachExecutionConsole builds
 * ThinClientTestConsoleProperties from the run configuration and the model, creates and
 * initialises the SM test console, and attaches it to the process handler, to which the backend's
 * test events of the execution are handed as output. onOutput forwards no
 * text, and the execution view is reported hidden.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.build.BuildViewSettingsProvider
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.SMTestRunnerConnectionUtil
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.externalSystem.execution.ExternalSystemExecutionConsoleManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.platform.execution.frontend.split.configurations.ThinClientTestRunContentHost
import com.intellij.platform.execution.frontend.split.tests.ThinClientTestConsoleProperties
import com.jetbrains.codeWithMe.model.BackendRunProcessModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

internal class ThinClientTestsExecutionConsoleManager : ExternalSystemExecutionConsoleManager<ExecutionConsole, ProcessHandler>,
                                                        BuildViewSettingsProvider {

  override fun getExternalSystemId(): ProjectSystemId = ThinClientExternalSystemManager.SYSTEM_ID

  override fun attachExecutionConsole(
    project: Project,
    task: ExternalSystemTask,
    env: ExecutionEnvironment?,
    processHandler: ProcessHandler?,
  ): ExecutionConsole? {
    // A missing task data holder, environment or process handler means no console is attached, and
    // null is returned.
    if (task !is UserDataHolder) return null
    if (env == null) return null
    if (processHandler == null) return null

    val processModel: BackendRunProcessModel? = task.getUserData(ThinClientExternalSystemHost.PROCESS_MODEL)
    val testFramework = processModel?.testFramework
    // An empty framework name is rejected just like a missing one, so this check matches
    // isApplicableFor.
    if (processModel == null || testFramework.isNullOrEmpty()) {
      return null
    }

    // The configuration from the run settings is preferred, and the run profile is the fallback.
    // Either one must be a RunConfiguration, or no console is created.
    val configuration = (env.runnerAndConfigurationSettings?.configuration ?: env.runProfile) as? RunConfiguration ?: return null

    // Terminates the lifetime definition once the process terminates
    val processHandlerLifetimeDefinition = LifetimeDefinition()
    processHandler.addProcessListener(object : ProcessListener {
      override fun processTerminated(event: ProcessEvent) {
        processHandlerLifetimeDefinition.terminate()
      }
    })

    // The console properties carry the framework name and the console text control id from the
    // backend model.
    val config = ThinClientTestConsoleProperties(
      configuration,
      env.executor,
      env.executionId,
      testFramework,
      processModel.consoleTextControlId,
    )
    // Whether the test tree is keyed by test ids comes from the backend model, not from local
    // settings.
    config.setIdBasedTestTree(processModel.idBased)
    // The splitter property name is derived from the framework name.
    val splitterPropertyName: String = SMTestRunnerConnectionUtil.getSplitterPropertyName(testFramework)
    val consoleView = ThinClientTestsExecutionConsole(config, splitterPropertyName)
    SMTestRunnerConnectionUtil.initConsoleView(consoleView, testFramework)
    // Attaching happens only after initConsoleView, so the console is fully set up before it is
    // bound to the process.
    consoleView.attachToProcess(processHandler)
    // The backend's test events of this execution reach the console as the process's output until the process ends.
    ThinClientTestRunContentHost.getInstance(project).readEvents(env.executionId, processHandlerLifetimeDefinition.lifetime) {
      processHandler.notifyTextAvailable(it.message + "\n", ProcessOutputTypes.STDOUT)
    }
    return consoleView
  }

  /**
   * Output is ignored here and never forwarded to the console by this method.
   */
  override fun onOutput(executionConsole: ExecutionConsole, processHandler: ProcessHandler, text: String, processOutputType: Key<*>) = Unit

  override fun isApplicableFor(task: ExternalSystemTask): Boolean {
    if (task !is UserDataHolder) return false
    val processModel = task.getUserData(ThinClientExternalSystemHost.PROCESS_MODEL)
    val testFramework = processModel?.testFramework
    // A task without a process model, or with a null or empty framework name, is not handled by
    // this manager.
    return !testFramework.isNullOrEmpty()
  }

  override fun getRestartActions(consoleView: ExecutionConsole): Array<AnAction> {
    // The only restart action offered is the action registered as RerunFailedTests, when it is registered.
    return listOfNotNull(ActionManager.getInstance().getAction("RerunFailedTests")).toTypedArray()
  }

  override fun isExecutionViewHidden(): Boolean {
    return true
  }
}
