// Stand-in for the rd client's async action-group expansion answer: the backend's presentations per action id, found through the event's data.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation

class AsyncActionGroupExpandResponseElement(val presentations: List<ActionPresentation>) {
  class ActionPresentation(val id: String, val presentation: Presentation)
  companion object {
    @JvmField val KEY = DataKey.create<AsyncActionGroupExpandResponseElement>("AsyncActionGroupExpandResponseElement")
    @JvmStatic fun fromEvent(e: AnActionEvent): AsyncActionGroupExpandResponseElement? = e.getData(KEY)
  }
}
