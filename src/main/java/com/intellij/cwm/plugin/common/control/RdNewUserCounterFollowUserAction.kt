/*
 * Action that, when performed, asks the user manager to start following the given user. Its text
 * and icon go to AnAction with no description.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel

import javax.swing.Icon

class RdNewUserCounterFollowUserAction internal constructor(private val userManager: UserManager, private val user: RdUserModel, text: String, icon: Icon) : AnAction(text, null, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    userManager.startFollowing(user)
  }
}
