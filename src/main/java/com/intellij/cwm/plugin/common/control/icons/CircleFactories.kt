/*
 * Builds the small user icons. SymbolIcon draws text centred over an optional background icon, and
 * CircleFactories makes the tab icon and the "+N" icon from it. Width, height and font come from
 * suppliers that are called on each size query and each paint. A tab icon therefore always
 * measures the same as its background circle.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.cwm.plugin.common.control.CWMDrawingData
import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.control.getForegroundColor
import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A short text drawn centred over an optional background icon; font and size are read on each paint. */
class SymbolIcon(val text: String, private val font: () -> Font, private val width: () -> Int, private val height: () -> Int,
                 private val background: Icon?, private val foreground: Color?) : Icon {
  override fun getIconWidth() = width()
  override fun getIconHeight() = height()

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    background?.paintIcon(c, g, x, y)
    // Drawing on a copy of the Graphics keeps the hint, font and colour from leaking to the
    // caller.
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    g2.font = font()
    // Falls back to the component's foreground, then to black when there is no component.
    g2.color = foreground ?: c?.foreground ?: Color.BLACK
    val metrics = g2.fontMetrics
    // Example: width and height 16, text width 6, and font height 12 with ascent 9 put the text at
    // x+5 and its baseline at y+11.
    g2.drawString(text, x + (iconWidth - metrics.stringWidth(text)) / 2, y + (iconHeight - metrics.height) / 2 + metrics.ascent)
    g2.dispose()
  }
}

class CircleFactories {
  companion object {
    val ICON_SIZE: Int by lazy(CircleFactoriesIconSize)

    /** A user's icon on an editor tab: the initial on the user's colour. */
    fun createUsersTabIcon(user: RdUserModel): Icon =
      createStringWithBackgroundIcon(user.name.take(1).uppercase(), CircleIcon(getBackgroundColor(user), 13, 0),
                                     CWMDrawingData.tabIconFont, getForegroundColor(user))

    /** The "+N" icon for users beyond the shown ones. */
    fun createMoreUsersIcon(text: String): Icon =
      SymbolIcon(text, CircleFactoriesTabIconFont, CircleFactoriesIconSize,
                 CircleFactoriesMoreUsersIconHeight, null, null)

    fun createStringWithBackgroundIcon(text: String, icon: Icon, font: Font, foreground: Color?): Icon =
      SymbolIcon(text, CircleFactoriesFixedFont(font),
                 CircleFactoriesBackgroundIconWidth(icon),
                 CircleFactoriesBackgroundIconHeight(icon), icon, foreground)
  }
}
