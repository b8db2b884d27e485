/*
 * A test results console for the thin client that keeps the execution view hidden and, in
 * unattended mode, uses its own output printer.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.build.BuildViewSettingsProvider
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView
import com.intellij.execution.testframework.ui.TestsOutputConsolePrinter
import com.jetbrains.thinclient.unattendedHost.isUnattended

class ThinClientTestsExecutionConsole(consoleProperties: TestConsoleProperties, splitterProperty: String)
  : SMTRunnerConsoleView(consoleProperties, splitterProperty), BuildViewSettingsProvider {

  /**
   * Reports through the build view settings that the execution view is hidden, whatever the mode.
   */
  override fun isExecutionViewHidden() = true

  // In unattended mode the console uses its own printer instead of the default one
  private val myPrinter = if (isUnattended(consoleProperties.project)) {
    object : TestsOutputConsolePrinter(this@ThinClientTestsExecutionConsole, properties, null) {}
  }
  else null

  override fun getPrinter(): TestsOutputConsolePrinter {
    // Falls back to the inherited printer whenever myPrinter is null, which is outside unattended
    // mode.
    return myPrinter ?: super.getPrinter()
  }
}
