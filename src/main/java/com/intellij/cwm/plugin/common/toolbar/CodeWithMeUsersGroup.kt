package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.users.isHost
import com.jetbrains.codeWithMe.model.RdUserModel

/** How the session's users are named and ordered in menus and tabs. */
object CodeWithMeUsersGroup {
  /** The host first, then by name. */
  val userComparator: Comparator<RdUserModel> = compareBy<RdUserModel> { !isHost(it) }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }

  /** The user's name; the short form is the first word of it. */
  fun getName(user: RdUserModel, isShort: Boolean = false): String = if (isShort) user.name.substringBefore(' ') else user.name

  /** The extra text shown after a user's name, if any. */
  fun getAdditionText(user: RdUserModel, text: String?): String? = text?.takeIf { it.isNotEmpty() }

  fun getNameWithInfo(user: RdUserModel, addition: String?, isShort: Boolean): String =
    getName(user, isShort) + (addition?.let { " ($it)" } ?: "")
}
