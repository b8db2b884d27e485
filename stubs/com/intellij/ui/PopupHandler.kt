// Stand-in for the host platform's PopupHandler: shows a registered action group as a context menu.
package com.intellij.ui

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.componentDataContext
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JMenuItem
import javax.swing.JPopupMenu

abstract class PopupHandler : MouseAdapter() {
  abstract fun invokePopup(comp: java.awt.Component, x: Int, y: Int)

  override fun mousePressed(e: MouseEvent) { if (e.isPopupTrigger) invokePopup(e.component, e.x, e.y) }
  override fun mouseReleased(e: MouseEvent) { if (e.isPopupTrigger) invokePopup(e.component, e.x, e.y) }

  companion object {
    /** On a popup click, shows the group registered as [groupId] (if any) for [component]'s data. */
    @JvmStatic fun installPopupMenu(component: JComponent, groupId: String, place: String): PopupHandler {
      val handler = object : PopupHandler() {
        override fun invokePopup(comp: java.awt.Component, x: Int, y: Int) {
          val group = ActionManager.getInstance().getAction(groupId) as? ActionGroup ?: return
          val menu = JPopupMenu()
          // Unlike the platform, which updates each action before the menu opens and hides or
          // greys out unavailable ones, this stub lists every child and runs update only on click,
          // then quietly does nothing if the action is disabled.
          group.getChildren(null).forEach { action ->
            if (action is Separator) menu.addSeparator()
            else menu.add(JMenuItem(action.templatePresentation.text).apply {
              addActionListener {
                val event = AnActionEvent(componentDataContext(component), place, action.templatePresentation.clone())
                action.update(event)
                if (event.presentation.isEnabledAndVisible()) action.actionPerformed(event)
              }
            })
          }
          menu.show(comp, x, y)
        }
      }
      component.addMouseListener(handler)
      return handler
    }
  }
}
