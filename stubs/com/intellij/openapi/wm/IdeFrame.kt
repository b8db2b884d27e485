// Stand-in for the host platform's project frame and focus manager.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.KeyboardFocusManager

interface IdeFrame {
  val project: Project?
}

class IdeFocusManager {
  /** The focused component; the host's focus command can set it. */
  val focusOwner: Component? get() = focused ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner

  companion object {
    @Volatile var focused: Component? = null
    private val instance = IdeFocusManager()
    @JvmStatic fun findInstance() = instance
    @JvmStatic fun getGlobalInstance() = instance
  }
}
