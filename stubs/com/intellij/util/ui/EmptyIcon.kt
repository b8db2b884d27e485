// Stand-in for the host platform's empty icon of a given size.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon(private val size: Int) : Icon {
  override fun getIconWidth() = size
  override fun getIconHeight() = size
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}

  companion object { @JvmField val ICON_16 = EmptyIcon(16) }
}
