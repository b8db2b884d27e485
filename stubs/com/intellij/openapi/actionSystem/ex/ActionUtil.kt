// Stand-in for the host platform's ActionUtil: look an action up by id and run it for a component.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.awt.Component
import java.awt.event.InputEvent

object ActionUtil {
  @JvmStatic fun getAction(id: String): AnAction? = ActionManager.getInstance().getAction(id)

  /** Updates the action for [component]'s data and performs it when it is enabled. */
  @JvmStatic fun invokeAction(action: AnAction, component: Component, place: String, inputEvent: InputEvent?, onDone: Runnable?) {
    val event = AnActionEvent.createFromAnAction(action, inputEvent, place, component)
    action.update(event)
    if (event.presentation.isEnabledAndVisible()) action.actionPerformed(event)
    onDone?.run()
  }
}
