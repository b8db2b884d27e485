// Stand-in for the host platform's Toggleable: the selected mark kept per presentation.
package com.intellij.openapi.actionSystem

import java.util.WeakHashMap

interface Toggleable {
  companion object {
    private val selected = WeakHashMap<Presentation, Boolean>()
    @JvmStatic fun setSelected(p: Presentation, state: Boolean) = synchronized(selected) { selected[p] = state }
    @JvmStatic fun isSelected(p: Presentation): Boolean = synchronized(selected) { selected[p] == true }
  }
}

