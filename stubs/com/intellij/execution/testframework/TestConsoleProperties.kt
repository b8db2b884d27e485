// Stand-in for the host platform's test console properties: the project and executor, and the console to print into.
package com.intellij.execution.testframework

import com.intellij.execution.Executor
import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope

abstract class TestConsoleProperties(val project: Project, val executor: Executor) {
  open fun createConsole(): ConsoleView = ConsoleViewImpl(project, GlobalSearchScope.allScope(project), true, ConsoleState.NotStartedStated(), true)
}
