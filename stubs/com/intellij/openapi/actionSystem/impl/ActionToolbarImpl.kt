// Stand-in for the host platform's toolbar: a row of the group's actions as Swing components; each update asks
// every action for its presentation, and a toolbar shows what its last update gave.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import java.awt.FlowLayout
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class ActionToolbarImpl(val place: String, private val group: ActionGroup, private val dataContext: DataContext) {
  /** One shown action, its presentation as of the last update, and its component. */
  class Item(val action: AnAction, val presentation: Presentation, val component: JComponent)

  val component = JPanel(FlowLayout(FlowLayout.LEFT, 2, 2))
  var items: List<Item> = emptyList()
    private set
  var updates = 0
    private set

  init {
    toolbars += this
    updateActionsImmediately()
  }

  private fun flatten(action: AnAction, e: AnActionEvent): List<AnAction> =
    if (action is ActionGroup && !action.isPopup && action !is CustomComponentAction) {
      action.update(e)
      if (!e.presentation.isEnabledAndVisible) emptyList() else action.getChildren(e).flatMap { flatten(it, event(it)) }
    } else listOf(action)

  private fun event(action: AnAction) = AnActionEvent(dataContext, place, action.templatePresentation.clone())

  /**
   * Every action is updated at once on the calling thread, whatever its getActionUpdateThread
   * returns, whereas the platform's toolbar updates background-thread actions off the event
   * thread.
   */
  fun updateActionsImmediately() {
    updates++
    val old = items
    items = group.getChildren(null).flatMap { flatten(it, event(it)) }.map { action ->
      val e = event(action)
      action.update(e)
      val component = old.firstOrNull { it.action === action }?.component ?: when (action) {
        is CustomComponentAction -> action.createCustomComponent(e.presentation, place)
        is Separator -> JLabel("|")
        else -> JButton().apply { addActionListener { perform(action) } }
      }
      (component as? JButton)?.let { it.text = e.presentation.text; it.icon = e.presentation.icon; it.isEnabled = e.presentation.isEnabled }
      Item(action, e.presentation, component)
    }
    component.removeAll()
    items.filter { it.presentation.isVisible }.forEach { component.add(it.component) }
    component.revalidate()
  }

  fun perform(action: AnAction) {
    val e = event(action)
    action.update(e)
    if (e.presentation.isEnabledAndVisible) action.actionPerformed(e)
  }

  companion object {
    private val toolbars = CopyOnWriteArrayList<ActionToolbarImpl>()
    @JvmStatic fun updateAllToolbarsImmediately() = toolbars.forEach { it.updateActionsImmediately() }
  }
}
