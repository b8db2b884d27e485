/*
 * Builds a user icon from a user model's name and its Code With Me colors.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getForegroundColor
import com.jetbrains.codeWithMe.model.RdUserModel

import javax.swing.Icon

internal fun createUserIcon(userModel: RdUserModel?): Icon {
  // A null model falls back to a question-mark icon drawn in the first user color pair.
  return userModel?.let {
    UserIcon(it.name, getBackgroundColor(it), getForegroundColor(it))
  } ?: UserIcon(
    "?",
    CodeWithMeColors.USER_1_BG,
    CodeWithMeColors.USER_1_FG
  )
}
