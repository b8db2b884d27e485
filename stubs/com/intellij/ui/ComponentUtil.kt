// Stand-in for the host platform's component helpers: the nearest ancestor (or the component itself) of a class.
package com.intellij.ui

import java.awt.Component

object ComponentUtil {
  @JvmStatic fun <T> getParentOfType(cls: Class<out T>, component: Component?): T? {
    var c = component
    while (c != null) { if (cls.isInstance(c)) return cls.cast(c); c = c.parent }
    return null
  }
}
