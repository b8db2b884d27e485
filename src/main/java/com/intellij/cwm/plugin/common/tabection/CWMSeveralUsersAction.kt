/*
 * An editor tab action that appears only when more users are on the file than the single-user
 * slots hold. It shows their count as "+N" text and icon, and clicking it does nothing. Example:
 * five users with max 3 give "+2", and three or fewer users hide it.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabBaseAction
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.jetbrains.codeWithMe.model.RdUserModel

/** Counts the users beyond the [max] single-user slots. */
class CWMSeveralUsersAction(private val max: Int, provider: EditorTabDataProvider<RdUserModel>) : EditorTabBaseAction<RdUserModel>(provider) {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val more = getList(e).size - max
    e.presentation.isEnabledAndVisible = more > 0
    if (more > 0) {
      e.presentation.text = "+$more"
      e.presentation.icon = CircleFactories.createMoreUsersIcon("+$more")
    }
    super.update(e)
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
