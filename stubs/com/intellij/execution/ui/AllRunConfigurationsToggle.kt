// Stand-in for the host platform's "All configurations" toggle of the Run widget popup: remembers its state.
package com.intellij.execution.ui

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction

open class AllRunConfigurationsToggle : ToggleAction("All Configurations") {
  var selected = false
  override fun isSelected(e: AnActionEvent) = selected
  override fun setSelected(e: AnActionEvent, state: Boolean) { selected = state }
  open fun beforeActionPerformedUpdate(e: AnActionEvent) {}
}
