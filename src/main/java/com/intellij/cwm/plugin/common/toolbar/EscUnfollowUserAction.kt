/*
 * A toolbar action that calls stopFollowingOrSync on the project's UserManager. It is enabled only
 * when that manager's lead holds a value and keyboard focus is on an editor component.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.wm.IdeFocusManager

class EscUnfollowUserAction : CWMAction(), DumbAware {
  /**
   * Update runs on the EDT, where doUpdate asks IdeFocusManager for the current focus owner.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  override fun doUpdate(e: AnActionEvent) {
    val userManager = getUserManager(e)
    e.presentation.isEnabled = when {
      // Only enabled while following someone and the focus is in an editor
      userManager?.lead?.value != null && IdeFocusManager.findInstance().focusOwner is EditorComponentImpl -> true
      else -> false
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there is no UserManager, so the action does nothing.
    val userManager = getUserManager(e) ?: return
    userManager.stopFollowingOrSync()
  }

  /**
   * Returns null when the event has no project; doUpdate then disables the action.
   */
  private fun getUserManager(e: AnActionEvent) = e.project?.let { UserManager.getInstance(it) }
}
