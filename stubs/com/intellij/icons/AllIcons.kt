// Stand-in for the host platform's icon set: blank placeholder icons that carry their name.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/** A blank 16x16 icon; [toString] gives its name for text output. */
class PlaceholderIcon(private val name: String) : Icon {
  override fun getIconWidth() = 16
  override fun getIconHeight() = 16
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {}
  override fun toString() = name
}

object AllIcons {
  object General {
    @JvmField val InspectionsOK: Icon = PlaceholderIcon("InspectionsOK")
    @JvmField val ChevronDown: Icon = PlaceholderIcon("ChevronDown")
    @JvmField val ChevronRight: Icon = PlaceholderIcon("ChevronRight")
  }

  object Nodes {
    @JvmField val Module: Icon = PlaceholderIcon("Module")
  }
}
