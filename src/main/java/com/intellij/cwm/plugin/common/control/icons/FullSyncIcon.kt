/*
 * Draws a single full-width bar along the bottom edge of the icon, thickness pixels tall. The
 * color is settable through the ColoredIcon property, and null paints gray. The companion
 * factories choose between this classic icon and FullSyncIconNewUi, and the private constructor
 * allows no other way to build one.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.cwm.plugin.common.control.icons.newUi.ColoredIcon
import com.intellij.cwm.plugin.common.control.icons.newUi.FullSyncIconNewUi
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Rectangle2D

class FullSyncIcon private constructor(
  override var color: Color?,
  private val unscaledWidth: Int,
  private val unscaledHeight: Int,
  private val unscaledThickness: Int
) : ColoredIcon {

  override fun getIconWidth(): Int = JBUI.scale(unscaledWidth)

  override fun getIconHeight(): Int = JBUI.scale(unscaledHeight)

  private val thickness: Int
    get() = JBUI.scale(unscaledThickness)

  override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
    val g2d: Graphics2D = g.create() as Graphics2D

    g2d.run {
      setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

      val height = thickness.toFloat()
      // The bar ends at the icon's bottom edge. At scale 1 with height 24 and thickness 2, it
      // starts at 22.
      val startY = iconHeight - height

      color = this@FullSyncIcon.color ?: Color.GRAY
      // Spans the whole scaled icon width starting at the x offset, so no gaps are drawn.
      fill(Rectangle2D.Float(x.toFloat(), startY, iconWidth.toFloat(), height))
    }

    g2d.dispose()
  }

  companion object {
    fun create(): FullSyncIcon {
      // Produces a 16 x 24 icon with a 2-pixel bar at scale 1.
      return FullSyncIcon(null, 16, 24, 2)
    }

    fun createNewUi(): FullSyncIconNewUi {
      return FullSyncIconNewUi(null, 20, 20)
    }
  }
}
