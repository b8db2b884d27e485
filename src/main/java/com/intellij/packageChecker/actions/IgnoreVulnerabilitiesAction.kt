/*
 * Lets the user ignore vulnerabilities of the package selected in the dependency tree. update and
 * actionPerformed read the same selection through DEPENDENCY_VIEW_HOLDER, so the action is enabled
 * only when that selection has a module.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.packageChecker.toolwindow.dialog.IgnoreVulnerabilitiesDialog
import com.intellij.packageChecker.toolwindow.tree.DEPENDENCY_VIEW_HOLDER

/** The tree's popup action: opens the ignore dialog for the selected package in its module. */
class IgnoreVulnerabilitiesAction : AnAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.project != null && e.getData(DEPENDENCY_VIEW_HOLDER)?.selectedPackage?.value?.module != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val selected = e.getData(DEPENDENCY_VIEW_HOLDER)?.selectedPackage?.value ?: return
    val module = selected.module ?: return
    // The dialog gets the parent module's name rather than the module itself.
    IgnoreVulnerabilitiesDialog(project, selected.pkg, module.parentModuleName).show()
  }
}
