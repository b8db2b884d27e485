// Stand-in for the host platform's actions: an action, its presentation, the event it runs with, groups.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.event.InputEvent
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.SwingUtilities

class Presentation(var text: String? = null) {
  var description: String? = null
  var icon: Icon? = null
  var isEnabled: Boolean = true
  var isVisible: Boolean = true
  fun isEnabledAndVisible() = isEnabled && isVisible
  var isEnabledAndVisible: Boolean
    @JvmName("enabledAndVisible") get() = isEnabled && isVisible
    @JvmName("enabledAndVisible") set(value) { isEnabled = value; isVisible = value }
  fun setEnabledAndVisible(value: Boolean) { isEnabledAndVisible = value }
  fun clone() = Presentation(text).also { it.description = description; it.icon = icon; it.isEnabled = isEnabled; it.isVisible = isVisible }
}

class AnActionEvent(
  val dataContext: DataContext,
  val place: String,
  val presentation: Presentation,
  val inputEvent: InputEvent? = null,
) {
  val project: Project? get() = getData(CommonDataKeys.PROJECT)
  val actionManager: ActionManager get() = ActionManager.getInstance()
  fun <T> getData(key: DataKey<T>): T? = dataContext.getData(key)

  companion object {
    /** An event whose data comes from [component] and its parents. */
    @JvmStatic fun createFromAnAction(action: AnAction, inputEvent: InputEvent?, place: String, component: Component?) =
      AnActionEvent(componentDataContext(component), place, action.templatePresentation.clone(), inputEvent)
  }
}

/** The data of a component: asks it and its parents, the nearest [DataProvider] first. */
fun componentDataContext(component: Component?): DataContext = DataContext { dataId ->
  var c: Component? = component
  var found: Any? = null
  while (c != null && found == null) {
    if (c is DataProvider) found = c.getData(dataId)
    c = if (c is JComponent || c.parent != null) c.parent else SwingUtilities.getWindowAncestor(c)
  }
  found
}

abstract class AnAction(text: String? = null, description: String? = null, icon: Icon? = null) {
  val templatePresentation = Presentation(text).also { it.description = description; it.icon = icon }
  /**
   * The supplier is read once, at construction, so the text never changes afterwards, whereas the
   * platform's presentation keeps the supplier.
   */
  constructor(dynamicText: java.util.function.Supplier<String>, icon: Icon?) : this(dynamicText.get(), null, icon)

  open fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  abstract fun actionPerformed(e: AnActionEvent)
  open fun update(e: AnActionEvent) {}
}

abstract class ActionGroup(text: String? = null, val isPopup: Boolean = false) : AnAction(text) {
  abstract fun getChildren(e: AnActionEvent?): Array<AnAction>
  override fun actionPerformed(e: AnActionEvent) {}
}

open class DefaultActionGroup(vararg actions: AnAction) : ActionGroup() {
  private val children = actions.toMutableList()

  fun add(action: AnAction) { children += action }
  fun addAll(vararg actions: AnAction) { children += actions }
  fun remove(action: AnAction) { children -= action }
  val childrenCount: Int get() = children.size
  override fun getChildren(e: AnActionEvent?): Array<AnAction> = children.toTypedArray()
}

/** A separator between the actions of a group. */
class Separator : AnAction() {
  override fun actionPerformed(e: AnActionEvent) {}
  /**
   * A new separator is made on every call here, unlike the platform, which returns one shared
   * instance.
   */
  companion object { @JvmStatic fun getInstance() = Separator() }
}
