/*
 * A toolbar action that calls requestOtherToFollow on the project's UserManager. Without a project
 * it is hidden. With a project it is shown and enabled when the users list is non-empty, or, when
 * CWMPopupHandler.showNewStartSessionPopup is set, when the manager's me value is non-null.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.ui.ExperimentalUI

class ForceOthersToFollowAction : CWMAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update may run off the EDT, since doUpdate reads only project, UserManager and flag state.
    return ActionUpdateThread.BGT
  }

  override fun doUpdate(e: AnActionEvent) {
    val project: Project? = e.project
    e.presentation.setEnabledAndVisible(when {
                                          project == null -> false
                                          UserManager.getInstance(project).users.any() -> true
                                          // For example, with no users and the flag false the
                                          // action is hidden; with the flag true it depends on me.
                                          !CWMPopupHandler.showNewStartSessionPopup -> false
                                          else -> UserManager.getInstance(project).me.value != null
                                        })
    // Under the new UI the icon is removed; otherwise the template icon is used.
    e.presentation.icon = if (ExperimentalUI.isNewUI()) null else templatePresentation.icon
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    // Without a project the action does nothing.
    UserManager.getInstance(project).requestOtherToFollow()
  }
}
