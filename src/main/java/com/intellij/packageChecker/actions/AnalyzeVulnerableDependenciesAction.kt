/*
 * Runs a full dependency analysis from an action. It is enabled only when there is an open
 * project. When performed, it opens the dependencies problem tab and then asks the project's
 * PackageChecker to recheck.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab

/** PCAnalyzeVulnerableDependencies: opens the "Vulnerable dependencies" tab, fills it and checks every package again. */
class AnalyzeVulnerableDependenciesAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    VulnerableDependenciesProblemTab.createAndOpen(project)
    PackageChecker.getInstance(project).recheck()
  }
}
