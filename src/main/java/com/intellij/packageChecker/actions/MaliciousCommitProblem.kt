/*
 * A commit warning about malicious packages whose details action jumps to the first of them in the
 * dependencies tab.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.checkin.CommitProblemWithDetails
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.toolwindow.tree.panel.VulnerableDependenciesProblemTab

/**
 * The commit check's warning; its details open the dependencies tab at the first malicious package.
 */
internal class MaliciousCommitProblem(
  private val first: Malicious?,
  private val moduleId: String?,
  override val text: String,
  override val showDetailsAction: String,
) : CommitProblemWithDetails {
  override fun showDetails(project: Project) {
    val pkg = first?.pkg ?: return
    // The tab is created only when it is not visible, so an open tab is reused before the package
    // is selected in it.
    if (!VulnerableDependenciesProblemTab.isVisible(project)) VulnerableDependenciesProblemTab.createAndOpen(project)
    VulnerableDependenciesProblemTab.selectPackage(project, pkg.coordinates, moduleId)
  }
}
