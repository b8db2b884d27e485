// Stand-in for the host platform's AnimatedIcon: the "loading" icon, drawn as a still grey ring.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

open class AnimatedIcon : Icon {
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = Color.GRAY
    g.drawOval(x + 3, y + 3, 10, 10)
  }
  override fun toString() = "loading"

  /** The small loading icon used inside trees and lists. */
  class FS : AnimatedIcon()

  /** The default loading icon. */
  class Default : AnimatedIcon()

  companion object {
    /** Client property that lets a tree renderer animate its icons. */
    const val ANIMATION_IN_RENDERER_ALLOWED = "ANIMATION_IN_RENDERER_ALLOWED"
  }
}
