/*
 * Square outline icon whose subclasses only supply the stroke. Width and height both scale the
 * same unscaledWidth. paintIcon draws a rounded rectangle that reaches padding past the icon
 * bounds on every side.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

abstract class AbstractLineIcon protected constructor(override var color: Color?, private val unscaledWidth: Int) : ColoredIcon {
  /**
   * Scaled once, when the icon is built.
   */
  private val padding = JBUIScale.scale(4f)

  override fun getIconWidth(): Int {
    return JBUI.scale(unscaledWidth)
  }
  override fun getIconHeight(): Int {
    return JBUI.scale(unscaledWidth)
  }

  override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
    // Stroke and hints go on a copy of the Graphics, which is disposed at the end, so the caller's
    // Graphics is unchanged.
    val g2d = g.create() as Graphics2D
    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    val x = x - padding
    val y = y - padding
    val w = iconWidth + 2 * padding
    val h = iconHeight + 2 * padding
    g2d.stroke = this.stroke
    g2d.color = color
    // Arc size equals the full width and height, so the shape is an ellipse. Because the icon is
    // square, it is a circle. At scale 1 with unscaledWidth 16, padding is 4 and the circle has
    // diameter 24, starting at x-4, y-4.
    g2d.draw(RoundRectangle2D.Float(x, y, w, h, w, h))
    g2d.dispose()
  }

  abstract val stroke: BasicStroke
}
