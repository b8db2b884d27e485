// Stand-in for the host platform's converter of a test framework's output: service message lines
// (##teamcity[NAME key='value' ...]) become test events; the start and the end without a finish are reported by hooks.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.testframework.TestConsoleProperties

open class OutputToGeneralTestEventsConverter(val testFrameworkName: String, val consoleProperties: TestConsoleProperties) {
  open fun processStartingMessage(testSuiteName: String, localizedFramework: String?) = println("test: testing started: $testSuiteName")

  open fun processFinishDueToTerminationMessage(message: String?) = println("test: terminated${message?.let { ": $it" } ?: ""}")

  /** The service message of [line] as its name and attributes, or null for plain output. */
  fun parse(line: String): Pair<String, Map<String, String>>? {
    val body = line.trim().removePrefix("##teamcity[").takeIf { it != line.trim() && it.endsWith("]") }?.dropLast(1) ?: return null
    val name = body.substringBefore(' ')
    val attributes = Regex("""(\w+)='((?:\|.|[^|'])*)'""").findAll(body).associate { m ->
      m.groupValues[1] to m.groupValues[2].replace(Regex("""\|(.)""")) { if (it.groupValues[1] == "n") "\n" else it.groupValues[1] }
    }
    return name to attributes
  }
}
