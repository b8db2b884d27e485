/*
 * Toggle action that reads and writes the host setting deciding whether guest changes get their
 * own changelists, the same flag BackendActiveChangeListTracker checks before creating one.
 */
package com.intellij.cwm.plugin.vcs

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.platform.vcs.backend.split.HostVcsAppSettings

class ToggleCreateChangeListForGuestChanges : ToggleAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.EDT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    val project = e.project
    val p = e.presentation
    if (project == null) p.setEnabledAndVisible(false)
    else {
      // The action is shown and enabled only for the owning session, and only when the project has
      // changelists enabled; with no project it is hidden.
      var isVisible = ClientSessionsUtil.getCurrentSession(project).isOwner
      isVisible = isVisible && ChangeListManager.getInstance(project).areChangeListsEnabled()
      p.setEnabledAndVisible(isVisible)
    }
  }

  override fun isSelected(e: AnActionEvent): Boolean {
    return HostVcsAppSettings.getInstance().createChangeListsForGuestChanges
  }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    HostVcsAppSettings.getInstance().createChangeListsForGuestChanges = state
  }

}
