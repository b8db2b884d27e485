// Stand-in for the host platform's UIUtil: colours of the current look and feel.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager

object UIUtil {
  @JvmStatic fun getRootPane(c: java.awt.Component?): javax.swing.JRootPane? = javax.swing.SwingUtilities.getRootPane(c)
  @JvmStatic fun colorToHex(color: Color): String = String.format("%02x%02x%02x", color.red, color.green, color.blue)

  @JvmStatic fun getLabelInfoForeground(): Color = UIManager.getColor("Label.disabledForeground") ?: Color.GRAY

  @JvmStatic fun getLabelForeground(): Color = UIManager.getColor("Label.foreground") ?: Color.BLACK
}
