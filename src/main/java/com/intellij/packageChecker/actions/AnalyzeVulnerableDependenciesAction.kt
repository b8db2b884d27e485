package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab

/** PCAnalyzeVulnerableDependencies: opens the "Vulnerable dependencies" tab, fills it and refreshes the modules. */
class AnalyzeVulnerableDependenciesAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    VulnerableDependenciesProblemTab.createAndOpen(e.project ?: return)
  }
}
