// Stand-in for the host platform's ToggleAction: an action with an on/off state; performing it flips the state.
package com.intellij.openapi.actionSystem

import javax.swing.Icon

abstract class ToggleAction(text: String? = null, description: String? = null, icon: Icon? = null) : AnAction(text, description, icon) {
  abstract fun isSelected(e: AnActionEvent): Boolean
  abstract fun setSelected(e: AnActionEvent, state: Boolean)

  override fun actionPerformed(e: AnActionEvent) = setSelected(e, !isSelected(e))
}
