/*
 * Supplies SM test-runner console properties for a frontend whose test tree and navigation are
 * backed by a protocol model. The console is either the base one or a text-control console hosted
 * through ThinClientRunContentHost, chosen by whether a text control id was given. Test output is
 * parsed by a converter that drops starting and termination-finish messages. Every test location
 * resolves to a placeholder PSI holder, and navigating it fires a request on the tests run model
 * tagged with runModelExecutionId and the raw test path.
 */
package com.intellij.platform.execution.frontend.split.tests

import com.intellij.execution.Executor
import com.intellij.execution.Location
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.sm.runner.SMTestLocator
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.platform.execution.frontend.split.configurations.ThinClientRunContentHost
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.DummyHolderFactory
import com.intellij.psi.search.GlobalSearchScope
import com.jetbrains.codeWithMe.model.TestNavigation
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.codeWithMe.model.getTestsRunContentModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import com.jetbrains.thinclient.r.rc

class ThinClientTestConsoleProperties(
  runProfile: RunConfiguration,
  executor: Executor,
  val runModelExecutionId: Long,
  val testFramework: String,
  val textControlId: TextControlId?,
) : SMTRunnerConsoleProperties(runProfile, testFramework, executor), SMCustomMessagesParsing {

  /**
   * Looked up again on each access rather than cached, going from the project's frontend session
   * to its protocol model.
   */
  val testsRunModel: TestsRunContentModel
    get() = getTestsRunContentModel(project.frontendProjectSession.protocolModel)

  init {
    // Runs at construction, before any console or converter is built from these properties.
    setPrintTestingStartedTime(false)
  }

  override fun createTestEventsConverter(
    testFrameworkName: String,
    consoleProperties: TestConsoleProperties,
  ): OutputToGeneralTestEventsConverter =
    object : OutputToGeneralTestEventsConverter(testFrameworkName, consoleProperties) {

      override fun processStartingMessage(testSuiteName: String, localizedFramework: String?) {
        // Intentionally ignored.
      }

      override fun processFinishDueToTerminationMessage(message: String?) {
        // Intentionally ignored.
      }
    }

  override fun createConsole(): ConsoleView {
    // A null textControlId or a false rc.G.r() each fall back to the base console, so the
    // text-control path needs both to pass.
    if (textControlId == null || !rc.G.r()) {
      return super.createConsole()
    }

    return ThinClientRunContentHost.createTextControlConsole(
      project,
      textControlId,
      object : ConsoleState.NotStartedStated() {
        // Returning this means attaching a process handler leaves the console in this not-started
        // state instead of moving it on.
        override fun attachTo(console: ConsoleViewImpl, processHandler: ProcessHandler): ConsoleState = this
      }
    )
  }

  override fun getTestLocator(): SMTestLocator = ThinClientTestLocator()

  inner class ThinClientTestLocator : SMTestLocator {
    override fun getLocation(
      protocol: String,
      path: String,
      project: Project,
      scope: GlobalSearchScope,
    ): MutableList<Location<PsiElement>> {
      // A fresh holder with a null context is created on every lookup and serves only to give the
      // Location a PSI element and a project.
      val holderElement = DummyHolderFactory.createHolder(PsiManager.getInstance(project), null)
      return mutableListOf(
        // Location backed by a dummy PSI holder; navigation is delegated to the backend model
        object : Location<PsiElement>() {
          override fun getPsiElement(): PsiElement = holderElement

          override fun getProject(): Project = holderElement.project

          // No ancestors are reported, so code walking up from this location finds nothing.
          override fun <T : PsiElement> getAncestors(ancestorClass: Class<T>, strict: Boolean): Iterator<Location<T>> =
            emptyList<Location<T>>().iterator()

          override fun getModule(): Module? = null

          // Navigation ignores the PSI holder and carries only the original path string.
          override fun getNavigatable(): Navigatable = this@ThinClientTestLocator.MyNavigatable(path)
        }
      )
    }

    private inner class MyNavigatable(private val path: String) : Navigatable {
      override fun navigate(requestFocus: Boolean) {
        // requestFocus is not forwarded; the third TestNavigation argument is always true.
        testsRunModel.navigate.fire(
          TestNavigation(
            runModelExecutionId,
            path,
            true,
          )
        )
      }

      /**
       * Both checks return true unconditionally, so navigation is offered for every location.
       */
      override fun canNavigate() = true
      override fun canNavigateToSource() = true
    }
  }
}
