// Stand-in for the host platform's action manager: the actions and groups plugin.xml registers, by id,
// and toolbars made of real Swing buttons.
package com.intellij.openapi.actionSystem

import java.awt.FlowLayout
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.SwingConstants

interface ActionToolbar {
  var targetComponent: JComponent?
  val component: JComponent
}

open class ActionManager {
  private val actions = LinkedHashMap<String, AnAction>()

  /**
   * A duplicate id replaces the earlier action in this stub, whereas the platform's ActionManager
   * reports an error for an id that is already registered and keeps the first action.
   */
  @Synchronized fun registerAction(actionId: String, action: AnAction) { actions[actionId] = action }
  @Synchronized fun unregisterAction(actionId: String) { actions.remove(actionId) }
  @Synchronized fun getAction(actionId: String): AnAction? = actions[actionId]
  @Synchronized fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
  @Synchronized fun getActionIds(): List<String> = actions.keys.toList()

  fun createActionToolbar(place: String, group: ActionGroup, horizontal: Boolean): ActionToolbar = Toolbar(place, group, horizontal)

  private class Toolbar(private val place: String, private val group: ActionGroup, horizontal: Boolean) : ActionToolbar {
    override var targetComponent: JComponent? = null
    override val component: JComponent = JPanel().apply {
      layout = if (horizontal) FlowLayout(FlowLayout.LEFT, 2, 2) else BoxLayout(this, BoxLayout.Y_AXIS)
      // Each button is built once from the action's template presentation, and update runs only
      // when the button is clicked, unlike the platform's toolbar, which updates its actions to
      // refresh what it shows.
      group.getChildren(null).forEach { action ->
        if (action is Separator) add(JSeparator(if (horizontal) SwingConstants.VERTICAL else SwingConstants.HORIZONTAL))
        else add(JButton(action.templatePresentation.text ?: getInstance().getId(action) ?: action.javaClass.simpleName).apply {
          toolTipText = action.templatePresentation.description
          icon = action.templatePresentation.icon
          addActionListener { ev ->
            val event = AnActionEvent(componentDataContext(targetComponent ?: this), place, action.templatePresentation.clone())
            action.update(event)
            if (event.presentation.isEnabledAndVisible()) action.actionPerformed(event)
          }
        })
      }
    }
  }

  companion object {
    private val instance = ActionManager()
    @JvmStatic fun getInstance(): ActionManager = instance
  }
}
