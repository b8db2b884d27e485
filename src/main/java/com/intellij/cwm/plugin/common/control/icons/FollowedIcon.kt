/*
 * Draws a row of three equal bars along the bottom edge of the icon, with gaps equal to the bar
 * thickness. The color is settable through the ColoredIcon property. Instances are built only by
 * the companion factories, which choose between this classic icon and FollowedIconNewUi.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.cwm.plugin.common.control.icons.newUi.ColoredIcon
import com.intellij.cwm.plugin.common.control.icons.newUi.FollowedIconNewUi
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D

class FollowedIcon private constructor(
  override var color: Color?,
  private val unscaledWidth: Int,
  private val unscaledHeight: Int,
  private val unscaledThickness: Int
) : ColoredIcon {

  private val count: Int = 3

  override fun getIconWidth(): Int = JBUI.scale(unscaledWidth)

  override fun getIconHeight(): Int = JBUI.scale(unscaledHeight)

  private val thickness: Int
    get() = JBUI.scale(unscaledThickness)

  private val gap: Int
    get() = thickness

  override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
    val g2d: Graphics2D = g.create() as Graphics2D

    g2d.run {
      setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

      // The width left after the two gaps is split evenly. For example, width 16 and gap 2 give
      // (16 - 4) / 3 = 4 pixels per bar.
      val barWidth = (iconWidth - gap * (count - 1)).toFloat() / count
      val barHeight = thickness.toFloat()
      // The bars sit flush with the bottom edge, thickness pixels tall.
      val startY = iconHeight - barHeight

      color = this@FollowedIcon.color

      for (i in 0 until count) {
        // Each bar advances by one bar width plus one gap. With width 4 and gap 2, bars start at
        // x, x + 6 and x + 12.
        val startX = x + i * (barWidth + gap)
        fill(Rectangle2D.Float(startX, startY, barWidth, barHeight))
      }
    }

    g2d.dispose()
  }

  companion object {
    fun create(): FollowedIcon {
      // At scale 1 this gives a 16 x 24 icon with 2-pixel bars.
      return FollowedIcon(null, 16, 24, 2)
    }

    fun createNewUi(): FollowedIconNewUi {
      return FollowedIconNewUi(null, 20)
    }
  }
}
