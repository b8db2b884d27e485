// Host stand-in: `backend ...` sends the split execution front end the backend's text-control, highlighter and build events.
package host

import com.intellij.build.BuildViewManager
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.daemon.FrontendHighlighterExtensionHandler
import com.jetbrains.rdclient.editors.extensionProcessors.TextControlExtensionProcessor
import com.jetbrains.rdclient.editors.textControlEditors
import com.jetbrains.codeWithMe.model.backendRunContentModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import javax.swing.SwingUtilities

private class Backend { val lifetime = LifetimeDefinition(); var buildModel: ThinClientBuildModel? = null }
private val backends = java.util.WeakHashMap<Any, Backend>()
private val Host.backendLifetime get() = backends.getOrPut(project) { Backend() }.lifetime

fun Host.backend(args: List<String>) {
  SwingUtilities.invokeAndWait { backendEvent(args) }
  SwingUtilities.invokeAndWait {}
  if (args.take(2) == listOf("task", "end")) awaitTasks()
  if (args.take(2) == listOf("task", "run")) { Thread.sleep(200); SwingUtilities.invokeAndWait {} } // the task subscribes to its events
  if (args.firstOrNull() == "test") Thread.sleep(200) // the test console reads the event
}

private fun Host.backendEvent(args: List<String>) {
  val a = args.drop(1)
  fun arg(i: Int) = a.getOrNull(i) ?: throw CommandFailure("backend ${args.firstOrNull()}: missing argument ${i + 1}")
  when (args.firstOrNull()) {
    "console" -> {
      val id = TextControlId(arg(0))
      // Document() is constructed directly here; in the IntelliJ Platform, Document is an
      // interface with no constructor, and a viewer's document comes from
      // EditorFactory.createDocument.
      val editor = EditorFactory.getInstance().createViewer(Document(), project).also { textControlEditors[id] = it }
      val model = TextControlModel(listOf(ConsoleTextControlExtension(TextControlConsoleInfo.ConsoleViewImpl)))
      val session = ClientSessionsManager.getAppSessions().first()
      Extensions.appExtensions("com.intellij.rdclient.textControlExtensionProcessor")
        .forEach { (it as TextControlExtensionProcessor).process(editor, model, session, backendLifetime, id) }
      println("console: ${id.name} cyclic-buffer=${editor.document.cyclicBufferSize} undo=${if (editor.document.undoEnabled) "on" else "off"}")
    }
    "output" -> {
      val document = textControlEditors[TextControlId(arg(0))]?.document ?: throw CommandFailure("no text control ${arg(0)}")
      document.insertString(document.textLength, a.drop(1).joinToString(" ") + "\n")
      println("console text: ${document.charsSequence.toString().trimEnd().replace("\n", "\\n")}")
    }
    "highlight" -> {
      // RangeHighlighterEx is an interface in the IntelliJ Platform, obtained from a MarkupModel
      // rather than constructed, and its user data is read through Key objects, not through a
      // string-keyed data map as below.
      val highlighter = RangeHighlighterEx()
      Extensions.appExtensions("com.intellij.rdclient.highlighterExtensionHandler")
        .forEach { (it as FrontendHighlighterExtensionHandler).processExtension(highlighter, HighlighterModel(), listOf(ConsoleContentTypeHighlighterExtension(arg(0)))) }
      println("highlighter: ${arg(0)} -> ${highlighter.data["CONTENT_TYPE"] ?: "none"}")
    }
    "build", "sync" -> buildEvent(args.first(), a)
    "navigate" -> project.getService(BuildViewManager::class.java).events.filterIsInstance<FileMessageEventImpl>().lastOrNull()
      ?.getNavigatable(project)?.navigate(true) ?: throw CommandFailure("no file message to navigate")
    "end" -> backendLifetime.terminate()
    "task" -> externalSystemEvent(backendLifetime, a)
    "test" -> testEvent(backendLifetime, a)
    else -> throw CommandFailure("backend console|output|highlight|build|sync|navigate|end|task|test")
  }
}

private fun Host.buildEvent(view: String, a: List<String>) {
  val backend = backends.getOrPut(project) { Backend() }
  val model = backend.buildModel ?: project.frontendProjectSession.protocolModel.getThinClientBuildModel().also { m ->
    backend.buildModel = m
    m.navigateToFile.advise(backendLifetime) { println("backend navigate: ${it.filePath}:${it.line}:${it.column}") }
    extensionCreated(backendLifetime, m)
  }
  fun arg(i: Int) = a.getOrNull(i) ?: throw CommandFailure("backend $view: missing argument ${i + 1}")
  val buildId = arg(1)
  val event = when (arg(0)) {
    "start" -> StartBuildEventModel(buildId, BuildDescriptorModel(buildId, arg(2), root.path, 0), a.getOrNull(3)?.let(::TextControlId), "${arg(2)} started")
    "message" -> MessageEventModel(buildId, buildId, arg(2).toConstant<MessageEventKind>("backend $view message"), "compiler", arg(3), null,
      a.getOrNull(4)?.split(":")?.let { FilePositionModel(it[0], it.getOrElse(1) { "" }.toNumber("line").toInt(), it.getOrElse(2) { "" }.toNumber("column").toInt()) })
    "output" -> OutputBuildEventModel(buildId, buildId, a.drop(2).joinToString(" "), true)
    "progress" -> ProgressBuildEventModel(buildId, "$buildId-progress", buildId, 0, "progress", arg(3).toNumber("total"), arg(2).toNumber("progress"), "files")
    "task" -> StartEventModel(buildId, arg(2), buildId, 0, arg(2))
    "task-finish" -> FinishEventModel(buildId, arg(2), buildId, 0, arg(2), arg(3).toConstant<BuildResultKindModel>("result"))
    "finish" -> FinishBuildEventModel(buildId, 0, "finished", arg(2).toConstant<BuildResultKindModel>("result"))
    else -> throw CommandFailure("backend $view start|message|output|progress|task|task-finish|finish BUILD ...")
  }
  (if (view == "build") model.buildEvent else model.syncEvent).fire(event)
}

/** `backend-action ID [env EXEC_ID] [debug EXEC_ID|none]`: the timestamp models of a forwarded action; `run-suppressed`: whether run actions hide. */
fun Host.backendAction(args: List<String>) {
  val data = args.drop(1).chunked(2).associate { (k, v) -> k to v }
  val context = com.intellij.openapi.actionSystem.DataContext { id ->
    when (id) {
      "executionEnvironment" -> data["env"]?.let { com.intellij.execution.runners.ExecutionEnvironment(it.toNumber("env")) }
      "XDebugSession" -> data["debug"]?.let { com.intellij.xdebugger.XDebugSession(Class.forName("com.intellij.platform.execution.frontend.split.debugger.ThinClientDebugProcess")
        .getConstructor(com.jetbrains.codeWithMe.model.CodeWithMeSessionModel::class.java)
        .newInstance(com.jetbrains.codeWithMe.model.CodeWithMeSessionModel(it.toLongOrNull())) as com.intellij.xdebugger.XDebugProcess) }
      else -> null
    }
  }
  Extensions.appExtensions("com.intellij.rdclient.actionTimestampModelProvider")
    .forEach { println("timestamp: ${(it as com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider).createTimestampModel(args[0], context)}") }
}

fun Host.runSuppressed() = Extensions.appExtensions("com.intellij.executionActionSuppressor")
  .forEach { println("run actions suppressed: ${(it as com.intellij.execution.ExecutionActionSuppressor).isSuppressed(project)}") }

/** `port-forwarding CONSOLE [SESSION:PORT,PORT...]...`: the backend's sessions, then the port-forwarding panel bound for CONSOLE. */
fun Host.portForwarding(args: List<String>) {
  val sessions = project.frontendProjectSession.protocolModel.backendRunContentModel.portForwardingSessions
  val panel = com.jetbrains.codeWithMe.model.BePortForwardingPanel(args[0], com.jetbrains.codeWithMe.model.ProjectIdModel(project))
  val binder = Extensions.appExtensions("com.intellij.rdclient.viewBinder").first()
  @Suppress("UNCHECKED_CAST")
  val view = (binder as com.jetbrains.rd.ui.bindable.ViewBinder<Any>).bind(panel, backendLifetime) as com.jetbrains.thinclient.portForwarding.ThinClientPortForwardingPanelWidget
  args.drop(1).forEach { s -> sessions[s.substringBefore(":")] = com.jetbrains.codeWithMe.model.PortForwardingSessionModel(s.substringAfter(":").split(",").map(String::toInt)) }
  println("port forwarding: ${args[0]} -> ${view.session?.ports ?: "no session"}")
}
