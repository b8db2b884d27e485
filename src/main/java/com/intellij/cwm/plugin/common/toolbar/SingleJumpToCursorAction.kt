/*
 * Jumps to one user's cursor: when getManagers returns null and the user manager holds at least
 * one user, it picks the default followee and runs a jump action built for that user with the same
 * event. The entry shows only while no lead is set, but actionPerformed does not recheck the lead.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class SingleJumpToCursorAction : CWMAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // doUpdate runs off the UI thread, so it only reads manager state.
    return ActionUpdateThread.BGT
  }

  override fun doUpdate(e: AnActionEvent) {
    val managers = getManagers()
    val userManager = DefaultUserManager.getUserManager(e)

    e.presentation.isEnabledAndVisible = if (managers != null)
      userManager!!.users == null
    else
      userManager != null && userManager.users.size > 0 && userManager.lead.value == null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val managers = getManagers()
    if (managers == null) {
      val userManager = DefaultUserManager.getUserManager(e)
      if (userManager != null) {
        val users = userManager.users
        if (users.size > 0) {
          val followee = DefaultUserManager.getDefaultFollowee(users, userManager)

          val action = createJumpToAction(userManager, followee)
          action.actionPerformed(e)
        }
      }
    }
  }
}
