// Stand-in for the host platform's SimpleTextAttributes: style and colour of a text fragment.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  val fontStyle: Int get() = style and (Font.BOLD or Font.ITALIC)
  val isLink: Boolean get() = style and STYLE_UNDERLINE != 0

  companion object {
    const val STYLE_PLAIN = Font.PLAIN
    const val STYLE_BOLD = Font.BOLD
    const val STYLE_ITALIC = Font.ITALIC
    const val STYLE_UNDERLINE = 1 shl 4

    @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
    @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
    /**
     * These colours are fixed here, while the platform takes its grey, error and link colours from
     * the current theme.
     */
    @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.GRAY)
    @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color.RED)
    @JvmField val LINK_PLAIN_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN or STYLE_UNDERLINE, Color(0x2470B3))
  }
}
