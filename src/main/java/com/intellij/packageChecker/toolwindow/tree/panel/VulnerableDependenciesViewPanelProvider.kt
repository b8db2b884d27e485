/*
 * Supplies the Problems view with a vulnerable-dependencies tab: each create call builds a new tab
 * for the project and passes it to forceDirectTransfer before returning it.
 */
package com.intellij.packageChecker.toolwindow.tree.panel

import com.intellij.analysis.problemsView.toolWindow.ProblemsViewPanelProvider
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTab
import com.intellij.openapi.project.Project
import com.intellij.ui.RemoteTransferUIManager

class VulnerableDependenciesViewPanelProvider(private val project: Project) : ProblemsViewPanelProvider {

  override fun create(): ProblemsViewTab {
    val tab = VulnerableDependenciesProblemTab(project)
    RemoteTransferUIManager.forceDirectTransfer(tab)
    return tab
  }
}
