/*
 * Toggles whether the dependency view also lists packages without vulnerabilities, by reading and
 * writing the view's showSafeFilter.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.packageChecker.toolwindow.tree.DEPENDENCY_VIEW_HOLDER

/** The tab's toolbar toggle: shows the safe dependencies too, or only the vulnerable ones. */
class ShowSafeDependenciesAction : ToggleAction() {
  override fun update(e: AnActionEvent) {
    e.presentation.isEnabled = e.getData(DEPENDENCY_VIEW_HOLDER) != null
  }

  /**
   * With no view in the context, the toggle shows as unselected.
   */
  override fun isSelected(e: AnActionEvent): Boolean = e.getData(DEPENDENCY_VIEW_HOLDER)?.showSafeFilter?.isShowSafe ?: false

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    val view = e.getData(DEPENDENCY_VIEW_HOLDER) ?: return
    view.showSafeFilter.isShowSafe = state
    // The flag is set before vulnerabilityUpdate runs, so the update sees the new filter value.
    view.vulnerabilityUpdate()
  }
}
