// Stand-in for the host platform's popups, headless: a shown popup prints its title and items as text
// and stays the active one until an item is chosen (see the host's choose command) or it is cancelled.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Separator
import com.intellij.ui.awt.RelativePoint
import javax.swing.Icon

interface Balloon {
  enum class Position { below, above, atLeft, atRight }
}

class ActiveIcon(val regular: Icon?, val inactive: Icon? = regular)

/** A list of actions; [choose] runs one of them with the popup's data context. */
class JBPopup internal constructor(val title: String?, private val items: List<AnAction>, private val dataContext: DataContext) {
  fun texts(): List<String> = items.map { it.templatePresentation.text ?: "" }

  fun show(point: RelativePoint) {
    JBPopupFactory.active = this
    println("popup: ${title ?: ""}")
    texts().forEach { println("popup item: $it") }
  }

  fun choose(text: String): Boolean {
    val action = items.firstOrNull { it.templatePresentation.text == text } ?: return false
    cancel()
    val event = AnActionEvent(dataContext, "Popup", action.templatePresentation.clone())
    action.update(event)
    if (event.presentation.isEnabledAndVisible) action.actionPerformed(event)
    return true
  }

  fun cancel() { if (JBPopupFactory.active === this) JBPopupFactory.active = null }
}

open class JBPopupFactory {
  val isPopupActive: Boolean get() = active != null

  fun createActionGroupPopup(title: String?, group: ActionGroup, dataContext: DataContext, selectionAidMethod: Any?, showDisabledActions: Boolean): JBPopup =
    JBPopup(title, group.getChildren(null).filter { it !is Separator }, dataContext)

  companion object {
    /** The popup shown last and not closed yet. */
    @Volatile var active: JBPopup? = null
    private val instance = JBPopupFactory()
    @JvmStatic fun getInstance(): JBPopupFactory = instance
  }
}
