/*
 * Returns a 13-pixel height scaled by JBUI for the current UI scale.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.util.ui.JBUI

internal object CircleFactoriesMoreUsersIconHeight : () -> Int {
  override fun invoke(): Int = JBUI.scale(13)
}
