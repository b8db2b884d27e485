/*
 * A toggle for showing all run configurations, updated on the background thread. It sets its
 * selected state and a down or right chevron icon from isSelected. While its text still equals the
 * template text, it takes its label from the matching entry of an asynchronous group-expand
 * response.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.execution.ExecutionBundle
import com.intellij.execution.ui.AllRunConfigurationsToggle
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Toggleable
import com.jetbrains.rdclient.actions.base.AsyncActionGroupExpandResponseElement

internal class ThinClientAllRunConfigurationsToggle : AllRunConfigurationsToggle() {

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun beforeActionPerformedUpdate(e: AnActionEvent) {
    // The action is enabled and visible only when the event has a project.
    e.presentation.isEnabledAndVisible = e.project != null
  }

  override fun update(e: AnActionEvent) {
    Toggleable.setSelected(e.presentation, isSelected(e))
    e.presentation.icon = if (isSelected(e)) AllIcons.General.ChevronDown else AllIcons.General.ChevronRight

    // Text already changed away from the template text is kept as it is.
    if (e.presentation.text != templatePresentation.text) return

    val response = AsyncActionGroupExpandResponseElement.fromEvent(e)
    val id = e.actionManager.getId(this)
    // The entry is matched by this action's registered id; with no response or no match, the
    // bundle message with an empty argument is used.
    val presentation = response?.presentations?.firstOrNull { it.id == id }
    if (presentation != null) {
      e.presentation.text = presentation.presentation.text
    }
    else {
      e.presentation.text = ExecutionBundle.message("run.toolbar.widget.all.configurations", "")
    }

  }
}
