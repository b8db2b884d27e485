// Host stand-in: registers the actions and groups of the plug-in descriptor's <actions> with the action manager.
package host

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

object Actions {
  /**
   * Makes each <action> and <group> (a DefaultActionGroup unless it names a class) and registers it by id;
   * a group's children are its actions, groups, separators and <reference ref>s. A class that is not in
   * the build is reported and skipped.
   */
  fun register() {
    val stream = Actions::class.java.classLoader.getResourceAsStream("META-INF/plugin.xml") ?: return
    val root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).documentElement
    val manager = ActionManager.getInstance()
    val groups = mutableListOf<Pair<DefaultActionGroup, Element>>()

    fun make(element: Element): AnAction? {
      val className = element.getAttribute("class")
      val action = when {
        className.isNotEmpty() -> runCatching { Class.forName(className).getDeclaredConstructor().newInstance() as AnAction }
          .onFailure { System.err.println("[WARN] plugin.xml: no action class $className") }.getOrNull() ?: return null
        element.tagName == "group" -> DefaultActionGroup()
        else -> return null
      }
      element.getAttribute("text").takeIf { it.isNotEmpty() }?.let { action.templatePresentation.text = it }
      element.getAttribute("description").takeIf { it.isNotEmpty() }?.let { action.templatePresentation.description = it }
      element.getAttribute("id").takeIf { it.isNotEmpty() }?.let { manager.registerAction(it, action) }
      if (element.tagName == "group" && action is DefaultActionGroup) groups += action to element
      return action
    }

    fun walk(parent: Element) {
      for (element in parent.childElements()) when (element.tagName) {
        "action" -> make(element)
        "group" -> { make(element); walk(element) }
      }
    }
    root.childElements().filter { it.tagName == "actions" }.forEach(::walk)

    for ((group, element) in groups) for (child in element.childElements()) {
      val action = when (child.tagName) {
        "separator" -> Separator.getInstance()
        "reference" -> manager.getAction(child.getAttribute("ref"))
        else -> child.getAttribute("id").takeIf { it.isNotEmpty() }?.let(manager::getAction)
      }
      action?.let(group::add)
    }
  }

  private fun Element.childElements(): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()
}
