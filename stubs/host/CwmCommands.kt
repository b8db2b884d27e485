// Host stand-in: the collaboration session seen from the owner's side. It holds the owner's user model and plays
// the other end of the protocol: guests join and leave, act (follow, ask to be followed, take part in a call),
// and the owner's requests reach them. Commands print the collaboration toolbar, click its circles and actions.
package host

import com.intellij.codeWithMe.ClientId
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.GotItComponentBuilder
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Property
import java.awt.BorderLayout
import java.awt.event.MouseEvent
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlin.reflect.full.callSuspend

/**
 * Drives a scripted collaboration session from the owner's side. Host.cwmCommand dispatches each
 * command word in CWM_COMMANDS and always calls flushUi afterwards, so work queued on the Swing
 * thread has run before the next command reads state. The per-Host CwmSession is created once. It
 * seeds the owner's user entry, reacts to the owner's follow and stop-follow requests, and binds
 * the project's user manager to its UserModel by reflection. Guest commands change that model
 * directly, so the plug-in sees them as model updates. The toolbar and click commands build the
 * collaboration toolbar once per Host, then print or click its components; call and ui-setting
 * reach the telephony manager and the UI settings.
 */
val CWM_COMMANDS = setOf("guest", "leave", "as", "cwm-action", "toolbar", "click", "choose", "balloon-link", "notification-action", "call", "ui-setting")

/** The owner's session: its user model, bound to the project's user manager when the first guest joins. */
class CwmSession(private val host: Host) {
  val model = UserModel()
  private val ownerId = RdUserId(ClientId.localId.value)

  init {
    model.userProperties[ownerId] = RdUserProperties(Property(true))
    model.users[ownerId] = RdUserModel(ownerId, "Host", 0)
    model.followingRequest.advise(Lifetime.Eternal) { request ->
      if (request.userId == ownerId && request.force) guests().forEach { if (it !in model.followers) model.followers.add(it) }
    }
    model.stopFollowingRequest.advise(Lifetime.Eternal) { id -> if (id == ownerId) model.followers.clear() }
    model.jumpTo.advise(Lifetime.Eternal) { id -> println("jump: to ${model.users[id]?.name}'s cursor") }
    // The project's user manager is the only one in the build; it binds to the model as the protocol's frontend does.
    val manager = host.project.getService(Class.forName("com.intellij.cwm.plugin.common.users.UserManager"))
    val bind = manager.javaClass.declaredMethods.first {
      it.name.startsWith("bindWithModel") && !it.isSynthetic && it.parameterTypes.contentEquals(arrayOf(UserModel::class.java))
    }
    bind.isAccessible = true
    bind.invoke(manager, model)
  }

  fun guests(): List<RdUserId> = model.users.keys.filter { it != ownerId }
  fun id(name: String): RdUserId = model.users.values.firstOrNull { it.name == name }?.userId ?: throw CommandFailure("no guest $name")

  fun join(name: String) {
    if (model.users.values.any { it.name == name }) throw CommandFailure("$name is here already")
    val id = RdUserId(name)
    ClientSessionsManager.connect(ClientAppSession(ClientId(name), name))
    model.userProperties[id] = RdUserProperties(Property(true), Property(TelephonyProperties()))
    model.users[id] = RdUserModel(id, name, model.users.size)
  }

  fun leave(name: String) {
    val id = id(name)
    model.followers.remove(id)
    if (model.follow.value == id) model.follow.value = null
    model.users.remove(id)
    model.userProperties.remove(id)
    ClientSessionsManager.disconnect(ClientId(name))
  }
}

private val sessions = HashMap<Host, CwmSession>()
fun Host.cwmSession(): CwmSession = sessions.getOrPut(this) { CwmSession(this) }.also { flushUi() }

/** Runs what is queued on the Swing thread, including the coroutines it resumes. */
fun flushUi() {
  repeat(3) { SwingUtilities.invokeAndWait {}; Thread.sleep(30) }
}

fun Host.cwmCommand(command: List<String>) {
  val args = command.drop(1)
  when (command.first()) {
    "guest" -> args.forEach { cwmSession().join(it); println("guest: $it joined") }
    "leave" -> args.forEach { cwmSession().leave(it); println("guest: $it left") }
    "as" -> actAs(args)
    "cwm-action" -> cwmAction(args.singleOrNull() ?: throw CommandFailure("cwm-action ID"))
    "toolbar" -> toolbar(args)
    "click" -> click(args)
    "choose" -> { JBPopupFactory.active?.choose(args.joinToString(" ")) == true || throw CommandFailure("no popup item ${args.joinToString(" ")}") }
    "balloon-link" -> (GotItComponentBuilder.shown ?: throw CommandFailure("no balloon")).clickLink()
    "notification-action" -> {
      val text = args.joinToString(" ")
      val notification = Notification.active.lastOrNull { n -> n.actions.any { it.templatePresentation.text == text } } ?: throw CommandFailure("no notification action $text")
      notification.actions.first { it.templatePresentation.text == text }.actionPerformed(AnActionEvent(dataContext(), "Notification", notification.actions.first().templatePresentation.clone()))
    }
    "call" -> call(args)
    "ui-setting" -> uiSetting(args)
  }
  flushUi()
}

/** `as NAME follow|unfollow|request [--force]|stop-request|in-call on|off|mic|cam|share [off]`: a guest acts. */
private fun Host.actAs(args: List<String>) {
  val session = cwmSession()
  val name = args.getOrNull(0) ?: throw CommandFailure("as NAME ACTION")
  val id = session.id(name)
  val model = session.model
  when (args.getOrNull(1)) {
    "follow" -> if (id !in model.followers) model.followers.add(id)
    "unfollow" -> model.followers.remove(id)
    "request" -> model.followingRequest.fire(RdUserFollowingRequest(id, "--force" in args))
    "stop-request" -> model.stopFollowingRequest.fire(RdUserId(ClientId.localId.value))
    "in-call" -> {
      val call = model.userProperties[id]?.telephonyProperty?.value ?: throw CommandFailure("$name has no call properties")
      when (args.getOrNull(2)) {
        "on" -> call.isJoinedToCall.set(true)
        "off" -> call.isJoinedToCall.set(false)
        "mic" -> call.isMicrophoneEnabled.set(args.getOrNull(3) != "off")
        "cam" -> call.isCameraEnabled.set(args.getOrNull(3) != "off")
        "share" -> call.isSharingEnabled.set(args.getOrNull(3) != "off")
        else -> throw CommandFailure("as NAME in-call on|off|mic|cam|share [off]")
      }
    }
    else -> throw CommandFailure("as NAME follow|unfollow|request [--force]|stop-request|in-call ...")
  }
  println("as $name: ${args.drop(1).joinToString(" ")}")
}

private fun Host.dataContext() = DataContext { if (CommonDataKeys.PROJECT.`is`(it)) project else null }

private fun registerActions() {
  // Actions from the plug-in descriptor are registered here only on demand, judged by whether the
  // toolbar group already exists. The platform instead registers a loaded plug-in's actions
  // itself. Without this call, getAction would find none of them.
  if (ActionManager.getInstance().getAction(TOOLBAR_GROUP) == null) Actions.register()
}

/** Updates the action [id] and performs it when enabled; prints its state. */
private fun Host.cwmAction(id: String) {
  cwmSession()
  registerActions()
  val action = ActionManager.getInstance().getAction(id) ?: throw CommandFailure("no action $id")
  val event = AnActionEvent(dataContext(), "Toolbar", action.templatePresentation.clone())
  SwingUtilities.invokeAndWait { action.update(event) }
  val p = event.presentation
  val state = if (!p.isVisible) "hidden" else if (!p.isEnabled) "disabled" else "enabled"
  println("action: $id [$state] ${p.text ?: ""}".trimEnd())
  if (p.isEnabledAndVisible) SwingUtilities.invokeAndWait { action.actionPerformed(event) }
}

private const val TOOLBAR_GROUP = "CodeWithMe.Toolbar"
private val toolbars = HashMap<Host, Pair<ActionToolbarImpl, JComponent>>()

private fun Host.collaborationToolbar(): Pair<ActionToolbarImpl, JComponent> = toolbars.getOrPut(this) {
  cwmSession()
  registerActions()
  val group = ActionManager.getInstance().getAction(TOOLBAR_GROUP) as ActionGroup
  lateinit var toolbar: ActionToolbarImpl
  SwingUtilities.invokeAndWait { toolbar = ActionToolbarImpl("MainToolbar", group, dataContext()) }
  // The toolbar sits in a frame of the project: its data gives the project to what it shows.
  val frame = object : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String): Any? = if (CommonDataKeys.PROJECT.`is`(dataId)) project else null
  }
  frame.add(toolbar.component)
  flushUi()
  toolbar to frame
}

private fun Host.toolbar(args: List<String>) {
  val (toolbar, frame) = collaborationToolbar()
  flushUi()
  SwingUtilities.invokeAndWait {
    for (item in toolbar.items.filter { it.presentation.isVisible }) {
      val control = item.action as? com.intellij.openapi.actionSystem.ex.CustomComponentAction
      if (control == null) {
        println("action: ${item.presentation.text ?: ActionManager.getInstance().getId(item.action)} [${if (item.presentation.isEnabled) "enabled" else "disabled"}]")
        continue
      }
      if (!item.component.isVisible) continue
      printControl(item.component)
    }
  }
  args.indexOf("--png").takeIf { it >= 0 }?.let { at ->
    val file = File(args.getOrNull(at + 1) ?: throw CommandFailure("--png FILE"))
    SwingUtilities.invokeAndWait {
      frame.setSize(frame.preferredSize.width.coerceAtLeast(200), frame.preferredSize.height.coerceAtLeast(30))
      frame.doLayout(); layoutAll(frame)
      val image = java.awt.image.BufferedImage(frame.width, frame.height, java.awt.image.BufferedImage.TYPE_INT_ARGB)
      val g = image.createGraphics(); frame.printAll(g); g.dispose()
      ImageIO.write(image, "png", file)
    }
    println("png: $file")
  }
}

/** A member of a plug-in object, reached by name (the host does not link against the plug-in's classes). */
private fun Any.get(getter: String): Any? = javaClass.methods.first { it.name == getter && it.parameterCount == 0 }.invoke(this)
private const val CIRCLE_WIDGET = "com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget"
private fun isCircle(c: java.awt.Component) = c.javaClass.name == CIRCLE_WIDGET

private fun layoutAll(c: java.awt.Container) { c.doLayout(); c.components.filterIsInstance<java.awt.Container>().forEach(::layoutAll) }

/** The circles (initial, name from the tooltip, ring and call badge) and the counter with its list of users. */
private fun printControl(component: java.awt.Component) {
  fun walk(c: java.awt.Component) {
    if (!c.isVisible) return
    when {
      isCircle(c) -> {
        c as JComponent
        c.mouseListeners.forEach { it.mouseEntered(MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)) }
        val badge = c.get("getTelephonyState")?.let { " call: $it" } ?: ""
        println("circle: ${c.get("getText")} ${c.toolTipText ?: ""} [${c.get("getStroke")}]$badge")
      }
      c is javax.swing.JLabel -> println("counter: ${c.text}")
      c is java.awt.Container -> c.components.forEach(::walk)
    }
  }
  walk(component)
}

/** `click NAME [--right]` clicks a circle; `click counter` opens the counter's list. */
private fun Host.click(args: List<String>) {
  val (_, frame) = collaborationToolbar()
  val name = args.firstOrNull() ?: throw CommandFailure("click NAME [--right] | click counter")
  val right = "--right" in args
  SwingUtilities.invokeAndWait {
    fun all(c: java.awt.Component): List<java.awt.Component> = listOf(c) + ((c as? java.awt.Container)?.components?.flatMap(::all) ?: emptyList())
    val components = all(frame).filter { it.isVisible }
    val target = if (name == "counter") components.firstOrNull { it is javax.swing.JLabel && it.parent?.parent is JPanel && it.mouseListeners.isNotEmpty() }
    else components.filter(::isCircle).map { it as JComponent }.firstOrNull { w ->
      w.mouseListeners.forEach { it.mouseEntered(MouseEvent(w, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false)) }
      w.toolTipText?.substringBefore(" (") == name
    }
    target ?: throw CommandFailure("no circle $name")
    val button = if (right) MouseEvent.BUTTON3 else MouseEvent.BUTTON1
    val modifiers = if (right) MouseEvent.BUTTON3_DOWN_MASK else MouseEvent.BUTTON1_DOWN_MASK
    target.mouseListeners.forEach { it.mouseClicked(MouseEvent(target, MouseEvent.MOUSE_CLICKED, 0, modifiers, 1, 1, 1, false, button)) }
  }
}

/** `call start|end|event NAME [MESSAGE]|userCount N`: the project's call. */
private fun Host.call(args: List<String>) {
  cwmSession()
  val telephony = "com.intellij.cwm.plugin.common.telephony"
  val manager = project.getService(Class.forName("$telephony.TelephonyManager"))
  @Suppress("UNCHECKED_CAST") fun flag(session: Any, name: String) = session.get(name) as com.jetbrains.rd.util.reactive.IProperty<Boolean>
  when (args.firstOrNull()) {
    "start" -> flag(manager.javaClass.getMethod("startSession").invoke(manager), "getJoiningCall").set(true)
    "end" -> manager.javaClass.getMethod("endSession").invoke(manager)
    "event" -> kotlinx.coroutines.runBlocking {
      val session = manager.get("getSession") ?: throw CommandFailure("no call")
      val parameters = Class.forName("$telephony.JitsiEvent\$Parameters").getConstructor(String::class.java).newInstance(args.getOrNull(2) ?: "")
      val event = Class.forName("$telephony.JitsiEvent").constructors.first().newInstance(args.getOrNull(1) ?: throw CommandFailure("call event NAME [MESSAGE]"), parameters)
      @Suppress("UNCHECKED_CAST")
      (session::class.members.first { it.name == "handle" } as kotlin.reflect.KFunction<*>).callSuspend(session, event)
    }
    "mic", "cam", "share", "failed" -> {
      val session = manager.get("getSession") ?: throw CommandFailure("no call")
      val getter = mapOf("mic" to "getMicrophoneEnabled", "cam" to "getCameraEnabled", "share" to "getScreenSharingEnabled", "failed" to "getConnectionFailed").getValue(args[0])
      flag(session, getter).set(args.getOrNull(1) != "off")
    }
    else -> throw CommandFailure("call start|end|event NAME [MESSAGE]|mic|cam|share|failed [off]")
  }
  flushUi()
  val session = manager.get("getSession")
  val window = com.intellij.openapi.wm.ToolWindowManager.getInstance(project).getToolWindow("Call")?.isVisible == true
  println(if (session == null) "call: none" else "call: joined=${flag(session, "getConferenceJoined").value} joining=${flag(session, "getJoiningCall").value} browser=${flag(session, "isCallInBrowser").value} window=$window")
}

/** `ui-setting NAME true|false`: shows or hides a toolbar (showMainToolbar, showNavigationBar, showNewMainToolbar, toolbar). */
private fun Host.uiSetting(args: List<String>) {
  cwmSession()
  val settings = com.intellij.ide.ui.UISettings.getInstance()
  val value = args.getOrNull(1)?.toBooleanStrictOrNull() ?: throw CommandFailure("ui-setting NAME true|false")
  when (args[0]) {
    "showMainToolbar" -> settings.showMainToolbar = value
    "showNavigationBar" -> settings.showNavigationBar = value
    "showNewMainToolbar" -> settings.showNewMainToolbar = value
    "toolbar" -> com.intellij.ide.ui.ToolbarSettings.getInstance().isVisible = value
    else -> throw CommandFailure("unknown UI setting ${args[0]}")
  }
  settings.fireUISettingsChanged()
}
