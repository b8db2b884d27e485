// Stand-in for the host platform's test runner console: it reads the attached process's output through the
// properties' converter and prints the test events it gets (`test: ...`); plain output goes to its console. A test's
// location hint is kept, and `navigate` goes to it through the properties' test locator.
package com.intellij.execution.testframework.sm.runner.ui

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.SMCustomMessagesParsing
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties
import com.intellij.execution.testframework.ui.TestsOutputConsolePrinter
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.ConsoleViewContentType
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.util.Key
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.JComponent
import javax.swing.JPanel

open class SMTRunnerConsoleView(val properties: TestConsoleProperties, val splitterProperty: String) : ExecutionConsole {
  var console: ConsoleView? = null
    private set
  private val defaultPrinter by lazy { TestsOutputConsolePrinter(this, properties, null) }
  private val locations = java.util.concurrent.ConcurrentHashMap<String, String>()
  private val failed = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
  @Volatile private var finished = false

  fun initUI() {
    console = properties.createConsole()
    views += this
    println("test console: ${console?.javaClass?.simpleName}")
  }

  open fun getPrinter(): TestsOutputConsolePrinter = defaultPrinter

  fun attachToProcess(processHandler: ProcessHandler) {
    val framework = (properties as? SMTRunnerConsoleProperties)?.testFrameworkName ?: "tests"
    val converter = (properties as? SMCustomMessagesParsing)?.createTestEventsConverter(framework, properties)
      ?: OutputToGeneralTestEventsConverter(framework, properties)
    converter.processStartingMessage(framework, framework)
    processHandler.addProcessListener(object : ProcessListener {
      // Each chunk of text is split into lines on its own, so a line cut across two chunks is read
      // as two lines; the platform's converter joins partial lines before parsing.
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) =
        event.text.orEmpty().lines().filter { it.isNotBlank() }.forEach { line -> converter.parse(line)?.let { (name, a) -> testEvent(name, a) } ?: print(line) }
      override fun processTerminated(event: ProcessEvent) { if (!finished) converter.processFinishDueToTerminationMessage(null) }
    })
  }

  private fun print(line: String) {
    getPrinter().print("$line\n", ConsoleViewContentType.NORMAL_OUTPUT)
    println("test output: $line")
  }

  /**
   * Events only print a line in this stub; the platform's view builds a tree of tests from them
   * instead.
   */
  private fun testEvent(event: String, a: Map<String, String>) {
    val name = a["name"].orEmpty()
    when (event) {
      "testStarted" -> { a["locationHint"]?.let { locations[name] = it }; println("test: started $name") }
      "testFailed" -> { failed += name; println("test: failed $name: ${a["message"].orEmpty()}") }
      "testFinished" -> println("test: ${if (name in failed) "finished" else "passed"} $name")
      "testStdOut" -> print(a["out"].orEmpty().trimEnd())
      "testingFinished" -> { finished = true; println("test: testing finished") }
      else -> println("test: $event $name")
    }
  }

  /** Navigates to the location of test [name] through the properties' test locator. */
  fun navigate(name: String) {
    val hint = locations[name] ?: error("test $name has no location")
    val locator = (properties as? SMTRunnerConsoleProperties)?.getTestLocator() ?: error("no test locator")
    val location = locator.getLocation(hint.substringBefore("://"), hint.substringAfter("://"), properties.project, GlobalSearchScope.allScope(properties.project)).firstOrNull()
    val navigatable = location?.getNavigatable()
    println("test navigate: $name -> ${if (navigatable?.canNavigate() == true) "navigable" else "nowhere"}")
    navigatable?.navigate(true)
  }

  override val component: JComponent get() = console?.component ?: JPanel()
  override fun dispose() {}

  companion object {
    /** The test consoles set up so far, newest last. */
    val views = java.util.concurrent.CopyOnWriteArrayList<SMTRunnerConsoleView>()
  }
}
