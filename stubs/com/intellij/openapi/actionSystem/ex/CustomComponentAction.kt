// Stand-in for the host platform's toolbar actions that show their own component, and label actions.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import javax.swing.JComponent

interface CustomComponentAction {
  fun createCustomComponent(presentation: Presentation, place: String): JComponent
}

/** A toolbar label: its presentation's text, nothing to perform. */
abstract class ToolbarLabelAction : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
}
