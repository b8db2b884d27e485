/*
 * Shows the action only while the project's user manager has a current lead, and on click stops
 * following or syncing with them.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class CurrentLeadUnfollowAction : CWMAction(), DumbAware {
  /**
   * Update runs on a background thread and only reads the lead value.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun doUpdate(e: AnActionEvent) {
    val userManager = getUserManager(e)
    e.presentation.isEnabledAndVisible = userManager?.lead?.value != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    // With no project there is no user manager, so the action does nothing.
    val userManager = getUserManager(e) ?: return
    userManager.stopFollowingOrSync()
  }

  private fun getUserManager(e: AnActionEvent): UserManager? {
    val project = e.project ?: return null
    return UserManager.getInstance(project)
  }
}
