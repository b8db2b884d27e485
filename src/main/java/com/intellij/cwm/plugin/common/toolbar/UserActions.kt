package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.codeWithMe.model.RdUserModel

/** The menu of one user: what the user manager offers for it. */
fun createActionGroup(userManager: UserManager, user: RdUserModel): ActionGroup =
  DefaultActionGroup(*userManager.createUserActions(user).toTypedArray())

fun createFollowAction(userManager: UserManager, user: RdUserModel): AnAction =
  object : AnAction(CodeWithMeCommonBundle.message("action.follow", user.name)) {
    override fun actionPerformed(e: AnActionEvent) = userManager.startFollowing(user)
  }

fun createJumpToAction(userManager: UserManager, user: RdUserModel): AnAction =
  object : AnAction(CodeWithMeCommonBundle.message("action.jump", user.name)) {
    override fun actionPerformed(e: AnActionEvent) = userManager.jumpTo(user)
  }

/** Follows [user] again; it is full sync while [user] still follows this client. */
fun UserManager.startFullSync(user: RdUserModel) = startFollowing(user)

object DefaultUserManager {
  fun getUserManager(e: AnActionEvent): UserManager? = e.project?.let(UserManager::getInstance)

  /** The user followed last if still there, else the first user in menu order. */
  fun getDefaultFollowee(users: List<RdUserModel>, userManager: UserManager): RdUserModel =
    userManager.recentLead.value?.takeIf { it in users } ?: users.sortedWith(CodeWithMeUsersGroup.userComparator).first()
}

object CWMPopupHandler {
  /** Whether the start-session popup of the new UI is used. */
  val showNewStartSessionPopup: Boolean get() = com.intellij.ui.ExperimentalUI.isNewUI()
}
