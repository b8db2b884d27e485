// Stand-in for the host platform's client-property helpers and colour helpers.
package com.intellij.ui

import java.awt.Color
import javax.swing.JComponent

object ClientProperty {
  @JvmStatic fun put(component: JComponent, key: Any, value: Any?) = component.putClientProperty(key, value)
  @JvmStatic fun get(component: JComponent, key: Any): Any? = component.getClientProperty(key)
  @JvmStatic fun remove(component: JComponent, key: Any) = component.putClientProperty(key, null)
}

object ColorUtil {
  @JvmStatic fun toHex(color: Color): String = "%02x%02x%02x".format(color.red, color.green, color.blue)
}
