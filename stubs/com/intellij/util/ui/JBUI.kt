// Stand-in for the host platform's JBUI: sizes at scale 1 and empty borders.
package com.intellij.util.ui

import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  object CurrentTheme { object IconBadge { @JvmField val SUCCESS = java.awt.Color(0x5FB865) }
    object Validator { @JvmStatic fun warningBackgroundColor(): java.awt.Color = java.awt.Color(0xFFF4D6) } }
  /**
   * Returns size unchanged; the platform's JBUI.scale multiplies it by the current UI scale
   * factor.
   */
  @JvmStatic fun scale(size: Int): Int = size

  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
    @JvmStatic fun empty(offsets: Int): Border = BorderFactory.createEmptyBorder(offsets, offsets, offsets, offsets)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }
}
