// Stand-in for the host platform's test runner console properties and test locator.
package com.intellij.execution.testframework.sm.runner

import com.intellij.execution.Executor
import com.intellij.execution.Location
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.testframework.TestConsoleProperties
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

open class SMTRunnerConsoleProperties(val configuration: RunConfiguration, val testFrameworkName: String, executor: Executor) :
  TestConsoleProperties(configuration.getProject(), executor) {
  var isIdBasedTestTree = false
    private set
  var isPrintTestingStartedTime = true
    private set

  fun setIdBasedTestTree(value: Boolean) { isIdBasedTestTree = value }
  fun setPrintTestingStartedTime(value: Boolean) { isPrintTestingStartedTime = value }
  open fun getTestLocator(): SMTestLocator? = null
}

interface SMTestLocator {
  fun getLocation(protocol: String, path: String, project: Project, scope: GlobalSearchScope): List<Location<*>>
}
