package com.intellij.cwm.plugin.common.control

import com.intellij.openapi.editor.markup.TextAttributes
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import java.awt.Font

/** The colours of the session's users, one pair per colour bucket. */
object CodeWithMeColors {
  @JvmField val USER_1_BG = Color(0x3574F0)
  @JvmField val USER_1_FG = Color.WHITE
  private val backgrounds = listOf(USER_1_BG, Color(0xE55765), Color(0x5FB865), Color(0xE08855), Color(0x955AE0), Color(0x2FC2B6))
  private val foregrounds = listOf(USER_1_FG, Color.WHITE, Color.BLACK, Color.BLACK, Color.WHITE, Color.BLACK)

  fun background(bucket: Int): Color = backgrounds[Math.floorMod(bucket, backgrounds.size)]
  fun foreground(bucket: Int): Color = foregrounds[Math.floorMod(bucket, foregrounds.size)]

  /** The colours and font of [user]'s name label beside a remote caret. */
  fun getMarkerAttributes(user: RdUserModel): TextAttributes =
    TextAttributes(getForegroundColor(user), getBackgroundColor(user), null, null, Font.BOLD)
}

fun getBackgroundColor(user: RdUserModel): Color = CodeWithMeColors.background(user.colorBucket)

fun getForegroundColor(user: RdUserModel): Color = CodeWithMeColors.foreground(user.colorBucket)
