/*
 * Derives each font again from the current label font on every read, bold at 11, 12 or 9 points.
 * The tooltip foreground comes from the look and feel and falls back to gray.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.util.ui.StartupUiUtil
import java.awt.Color
import java.awt.Font
import javax.swing.UIManager

/** Fonts and colours of the session's user circles. */
object CWMDrawingData {
  val iconFont: Font get() = StartupUiUtil.getLabelFont().deriveFont(Font.BOLD, 11f)
  val iconToolbarFont: Font get() = StartupUiUtil.getLabelFont().deriveFont(Font.BOLD, 12f)
  val tabIconFont: Font get() = StartupUiUtil.getLabelFont().deriveFont(Font.BOLD, 9f)

  fun getToolTipForeground(): Color = UIManager.getColor("ToolTip.foreground") ?: Color.GRAY
}
