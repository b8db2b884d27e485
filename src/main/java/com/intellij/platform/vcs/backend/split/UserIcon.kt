/*
 * Paints a 16-pixel disc in the background colour and centres up to two initials on it in the
 * foreground colour.
 */
package com.intellij.platform.vcs.backend.split

import java.awt.Color
import java.awt.Component
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.Icon

/** A round badge with the initials of [name] in the user's colours. */
class UserIcon(name: String, val background: Color, val foreground: Color) : Icon {
  /**
   * Splits on space, dot, underscore and hyphen, keeps the first two non-empty parts and takes one
   * letter of each, so "ab_cd-ef" gives "AC"; a name with no such parts gives "?".
   */
  val initials: String = name.split(' ', '.', '_', '-').filter { it.isNotEmpty() }.take(2).joinToString("") { it.take(1) }.uppercase().ifEmpty { "?" }

  override fun getIconWidth() = 16
  override fun getIconHeight() = 16

  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    // Drawing goes to a copy, disposed at the end, so the caller's colour, font and hints stay as
    // they were.
    val g2 = g.create() as Graphics2D
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
    g2.color = background
    g2.fillOval(x, y, iconWidth, iconHeight)
    g2.color = foreground
    // Two letters get 7-point type so they fit in 16 pixels; a single letter gets 9.
    g2.font = Font(Font.SANS_SERIF, Font.BOLD, if (initials.length > 1) 7 else 9)
    val metrics = g2.fontMetrics
    // The baseline sits at half of the height plus ascent minus descent, which centres the glyphs
    // vertically.
    g2.drawString(initials, x + (iconWidth - metrics.stringWidth(initials)) / 2, y + (iconHeight + metrics.ascent - metrics.descent) / 2)
    g2.dispose()
  }
}
