/*
 * Turns a possibly unknown user into a UserIcon of its name and per-user colors.
 */
package com.intellij.cwm.plugin.vcs

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getForegroundColor
import com.jetbrains.codeWithMe.model.RdUserModel

import javax.swing.Icon
import com.intellij.platform.vcs.backend.split.UserIcon

internal fun createUserIcon(user: RdUserModel?): Icon {
  return if (user != null) {
    // Both colors are derived from the user by the shared control helpers.
    UserIcon(user.name, getBackgroundColor(user), getForegroundColor(user))
  }
  else {
    // Unknown user: placeholder name with the default user colors
    UserIcon("?", CodeWithMeColors.USER_1_BG, CodeWithMeColors.USER_1_FG)
  }
}
