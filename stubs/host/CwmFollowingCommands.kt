// Host stand-in: the project frame the collaboration overlay draws on, and the commands of following, tool-window
// notices and the lobby option: show a tool window, close its notice, print or click the follow overlay, set the lobby URL.
package host

import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.ColorUtil
import com.intellij.ui.EditorNotificationPanel
import com.intellij.toolWindow.InternalDecoratorImpl
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import java.awt.Component
import java.awt.Container
import java.awt.GridLayout
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JRootPane
import javax.swing.SwingUtilities
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

val CWM_FOLLOWING_COMMANDS = setOf("tool-window", "notice-close", "follow-state", "lobby-url")

private val frames = HashMap<Host, JRootPane>()
private fun Host.frame(): JRootPane = frames.getOrPut(this) { JRootPane().apply { contentPane.layout = GridLayout(1, 0); setSize(900, 600) } }
private fun layout(c: Container) { c.doLayout(); c.components.filterIsInstance<Container>().forEach(::layout) }
private fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())

fun Host.cwmFollowingCommand(command: List<String>) {
  val args = command.drop(1)
  when (command.first()) {
    "tool-window" -> showToolWindow(args.firstOrNull() ?: throw CommandFailure("tool-window ID [--unsupported]"), "--unsupported" in args)
    "notice-close" -> {
      val id = args.firstOrNull() ?: throw CommandFailure("notice-close ID")
      val notice = decorator(id).headerComponent as? EditorNotificationPanel ?: throw CommandFailure("no notice on $id")
      SwingUtilities.invokeAndWait { notice.closeAction?.run() }
      printHeader(id)
    }
    "follow-state" -> followState(args.joinToString(" ").ifEmpty { null })
    "lobby-url" -> lobbyUrl(args.firstOrNull())
  }
}

private fun Host.decorator(id: String): InternalDecoratorImpl =
  ToolWindowManager.getInstance(project).getToolWindow(id)?.decorator as? InternalDecoratorImpl ?: throw CommandFailure("no tool window $id")

/** Opens the tool window [id] in the project frame; guests cannot show it when [unsupported]. */
private fun Host.showToolWindow(id: String, unsupported: Boolean) {
  cwmSession()
  if (unsupported) BackendToolWindowModeProvider.unsupported += id
  SwingUtilities.invokeAndWait {
    val window = ToolWindowManager.getInstance(project).registerToolWindow(id)
    val decorator = window.decorator as InternalDecoratorImpl
    if (decorator.parent == null) frame().contentPane.add(decorator)
    layout(frame())
    window.show()
  }
  flushUi()
  println("tool window: $id shown")
  printHeader(id)
}

private fun Host.printHeader(id: String) {
  val header = decorator(id).headerComponent
  println(if (header is EditorNotificationPanel) "notice: $id [warning] \"${header.label.text}\" tooltip \"${header.toolTipText ?: ""}\"" else "notice: $id none")
}

/** Prints the follow overlay on the project frame: the frame's colour and the corner pane; [button] clicks one of its buttons first. */
private fun Host.followState(button: String?) {
  cwmSession()
  Thread.sleep(300) // the overlay looks for the marked component every 200 ms
  flushUi()
  val layered = frame().layeredPane
  if (button != null) {
    val target = all(layered).filterIsInstance<AbstractButton>().firstOrNull { it.text == button && it.isShowing || it.text == button } ?: throw CommandFailure("no button $button")
    SwingUtilities.invokeAndWait { target.doClick(0) }
    Thread.sleep(300); flushUi()
  }
  var shown = false
  SwingUtilities.invokeAndWait {
    val overlay = layered.components.filter { it !== frame().contentPane }
    overlay.filter { it.javaClass.simpleName.endsWith("BorderLine") }.map { it.background }.distinct().forEach {
      println("frame: #${ColorUtil.toHex(it)}"); shown = true
    }
    for (pane in overlay.filterIsInstance<Container>().filter { c -> c.components.any { it is JLabel } }) {
      val label = pane.components.filterIsInstance<JLabel>().joinToString(" ") { it.text }
      val buttons = pane.components.filterIsInstance<AbstractButton>().joinToString("") { " [${it.text}]" }
      println("pane: $label$buttons"); shown = true
    }
  }
  if (!shown) println("follow state: none")
}

/** Sets the lobby URL the user typed (none: the default) and applies it; prints what the properties component holds. */
private fun lobbyUrl(url: String?) {
  val settings = ApplicationManager.getApplication().getService(Class.forName("com.intellij.cwm.plugin.options.CodeWithMeSystemSettings"))
  settings.javaClass.getMethod("setCodeWithMeManualConfiguration", String::class.java).invoke(settings, url)
  val apply = Class.forName("com.intellij.cwm.plugin.options.SetLobbyUrlToPropertiesComponentKt").methods.first { it.name == "setLobbyUrlToPropertiesComponent" }
  kotlinx.coroutines.runBlocking { suspendCoroutineUninterceptedOrReturn<Any?> { apply.invoke(null, settings, it) } }
  println("lobby url: ${PropertiesComponent.getInstance().getValue("cwm.lobby.url")}")
}
