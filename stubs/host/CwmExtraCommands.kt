// Host commands for the collaboration extras: a guest opens a file; the editor tab's user actions for a file are printed.
package host

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import javax.swing.SwingUtilities

val CWM_EXTRA_COMMANDS = setOf("open-file", "tab-users", "focus")

/**
 * `open-file NAME PATH`: guest NAME's current file becomes PATH; `tab-users PATH`: prints the shown user actions of PATH's editor tab;
 * `focus editor|none`: the focus goes into an editor, or nowhere.
 */
fun Host.cwmExtraCommand(command: List<String>) {
  val args = command.drop(1)
  val session = cwmSession()
  when (command.first()) {
    "open-file" -> {
      val name = args.getOrNull(0) ?: throw CommandFailure("open-file NAME PATH")
      val path = file(args.getOrNull(1) ?: throw CommandFailure("open-file NAME PATH")).path
      session.model.userProperties[session.id(name)]?.currentFile?.value = path
      println("as $name: open ${args[1]}")
    }
    "focus" -> {
      com.intellij.openapi.wm.IdeFocusManager.focused = when (args.singleOrNull()) {
        "editor" -> com.intellij.openapi.editor.impl.EditorComponentImpl()
        "none" -> null
        else -> throw CommandFailure("focus editor|none")
      }
      println("focus: ${args[0]}")
    }
    "tab-users" -> {
      val file = file(args.singleOrNull() ?: throw CommandFailure("tab-users PATH"))
      val context = DataContext { if (CommonDataKeys.PROJECT.`is`(it)) project else if (CommonDataKeys.VIRTUAL_FILE.`is`(it)) file else null }
      val tab = Class.forName("com.intellij.cwm.plugin.common.tabection.CodeWithMeTabAction").getDeclaredConstructor().newInstance() as ActionGroup
      for (action in tab.getChildren(null)) {
        val event = AnActionEvent(context, "EditorTab", action.templatePresentation.clone())
        SwingUtilities.invokeAndWait { action.update(event) }
        if (event.presentation.isVisible) println("tab user: ${event.presentation.text} [${if (event.presentation.icon != null) "icon" else "no icon"}]")
      }
    }
  }
  flushUi()
}
