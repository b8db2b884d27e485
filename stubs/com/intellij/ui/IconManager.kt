// Stand-in for the host platform's IconManager: a badged icon named after the icon and badge.
package com.intellij.ui

import com.intellij.icons.PlaceholderIcon
import java.awt.Color
import javax.swing.Icon

class IconManager {
  fun withIconBadge(icon: Icon, color: Color): Icon = PlaceholderIcon("$icon+badge" + if (color == com.intellij.util.ui.JBUI.CurrentTheme.IconBadge.SUCCESS) "(success)" else "")
  companion object { private val instance = IconManager(); @JvmStatic fun getInstance() = instance }
}
