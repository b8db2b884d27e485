/*
 * Returns 16 pixels scaled by JBUI for the current UI scale.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.util.ui.JBUI

internal object CircleFactoriesIconSize : () -> Int {
  override fun invoke(): Int = JBUI.scale(16)
}
