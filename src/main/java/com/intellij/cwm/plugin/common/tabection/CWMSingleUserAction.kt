/*
 * Shows one user of an editor tab as a tab action bound to a fixed position in that tab's user
 * list. On each update, run on the EDT, it sorts the users from the provider with the shared user
 * comparator and takes the one at its index. It then sets that user's circle icon and short name
 * as the action's icon and text.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.cwm.plugin.common.control.icons.CircleFactories
import com.intellij.cwm.plugin.common.toolbar.CodeWithMeUsersGroup
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabBaseAction
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.jetbrains.codeWithMe.model.RdUserModel

class CWMSingleUserAction(val index: Int, provider: EditorTabDataProvider<RdUserModel>) : EditorTabBaseAction<RdUserModel>(provider) {
  override fun getActionUpdateThread() = ActionUpdateThread.EDT

  override fun update(e: AnActionEvent) {
    val list = getList(e)
    val presentation = e.presentation
    // Hidden when the index is past the end of the list. For example, with two users the action at
    // index 2 is disabled.
    presentation.isEnabledAndVisible = if (list.isNotEmpty() && index < list.size) {
      // Sorting on every update means a given index always maps to the same rank in the comparator
      // order, whatever order the provider returns.
      val model = list.sortedWith(CodeWithMeUsersGroup.userComparator)[index]
      e.presentation.icon = CircleFactories.createUsersTabIcon(model)
      e.presentation.text = CodeWithMeUsersGroup.getName(model, isShort = true)
      true
    }
    else {
      false
    }
    super.update(e)
  }

  override fun actionPerformed(e: AnActionEvent) {}
}
