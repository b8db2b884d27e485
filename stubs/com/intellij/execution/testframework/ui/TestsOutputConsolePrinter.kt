// Stand-in for the host platform's printer of test output into a test console.
package com.intellij.execution.testframework.ui

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.ui.ConsoleViewContentType

open class TestsOutputConsolePrinter(val view: SMTRunnerConsoleView, val properties: TestConsoleProperties, val parent: Any?) {
  open fun print(text: String, contentType: ConsoleViewContentType) = view.console?.print(text, contentType)
}
