/*
 * Paints a filled, antialiased circle whose color can be changed after creation. The icon is
 * square, with side equal to the diameter plus the inset on each edge. Both sizes are scaled
 * through JBUI each time they are read.
 */
package com.intellij.cwm.plugin.common.control.icons

import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import javax.swing.Icon

class CircleIcon(private var color: Color?, private val unscaledDiameter: Int, private val unscaledInset: Int) : Icon {
  /**
   * Computed on every read rather than stored, so the size follows the UI scale current at paint
   * or layout time.
   */
  private val inset: Int get() = JBUI.scale(unscaledInset)
  private val diameter: Int get() = JBUI.scale(unscaledDiameter)

  fun getColor(): Color? = color

  fun setColor(color: Color?) {
    this.color = color
  }

  /**
   * At scale 1, a diameter of 8 and an inset of 2 give 8 + 2 * 2 = 12 pixels.
   */
  override fun getIconHeight(): Int = diameter + inset * 2

  override fun getIconWidth(): Int = iconHeight

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // Works on a copy so the antialiasing hint and color change do not leak into the caller's
    // Graphics.
    val g2d = g.create() as Graphics2D

    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    g2d.run {
      // A null color paints the circle gray.
      color = this@CircleIcon.color ?: Color.GRAY
      fill(Ellipse2D.Float((x + inset).toFloat(), (y + inset).toFloat(), diameter.toFloat(), diameter.toFloat()))
    }

    g2d.dispose()
  }
}
