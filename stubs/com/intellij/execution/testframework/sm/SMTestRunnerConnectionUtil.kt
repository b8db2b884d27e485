// Stand-in for the host platform's set-up of a test runner console, and the properties that bring their own converter.
package com.intellij.execution.testframework.sm

import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.OutputToGeneralTestEventsConverter
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView

interface SMCustomMessagesParsing {
  fun createTestEventsConverter(testFrameworkName: String, consoleProperties: TestConsoleProperties): OutputToGeneralTestEventsConverter
}

object SMTestRunnerConnectionUtil {
  @JvmStatic fun getSplitterPropertyName(testFrameworkName: String) = "$testFrameworkName.test.tree.splitter"
  @JvmStatic fun initConsoleView(consoleView: SMTRunnerConsoleView, testFrameworkName: String) = consoleView.initUI()
}
