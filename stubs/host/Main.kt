// Host stand-in: the launcher. Opens a folder as a project, runs host commands on it and prints what they produced.
@file:JvmName("Main")
package host

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.model.SERVER_URL_PROPERTY
import com.intellij.packageChecker.service.HeadlessSynchronizationService
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import java.io.File
import java.nio.file.Path
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/** A command that cannot run: its message is printed and the launcher exits non-zero. */
class CommandFailure(message: String) : Exception(message)

/** A command's number argument; malformed input is a [CommandFailure] naming [what]. */
fun String.toNumber(what: String): Long = toLongOrNull() ?: throw CommandFailure("$what: $this is not a number")

/** A command's constant argument; malformed input is a [CommandFailure] listing the constants. */
inline fun <reified E : Enum<E>> String.toConstant(what: String): E =
  enumValues<E>().firstOrNull { it.name == this } ?: throw CommandFailure("$what: $this is not one of ${enumValues<E>().joinToString("|")}")

private val BUILD_FILES = setOf("requirements.txt", "setup.py", "Pipfile", "pyproject.toml", "package.json", "composer.json",
                                "go.mod", "pom.xml", "build.gradle", "build.gradle.kts")
private val SKIPPED_FOLDERS = setOf("venv", ".venv", "env", "node_modules", "vendor", "target", "build", "out")

fun main(args: Array<String>) {
  val code = try {
    run(args.toList())
    0
  } catch (e: Throwable) {
    // A failure inside a Swing or coroutine call arrives wrapped; anything else is a fault and keeps its trace.
    val failure = generateSequence(e) { it.cause }.filterIsInstance<CommandFailure>().firstOrNull()
    if (failure == null) e.printStackTrace()
    println("error: ${failure?.message ?: e}")
    1
  }
  System.out.flush()
  exitProcess(code)
}

fun run(arguments: List<String>) {
  val args = arguments.toMutableList()
  val advisoriesAt = args.indexOf("--advisories")
  if (advisoriesAt >= 0) {
    val file = args.getOrNull(advisoriesAt + 1) ?: throw CommandFailure("--advisories needs a file")
    if (!File(file).isFile) throw CommandFailure("no advisories file $file")
    val port = VulnerabilityServer.start(Path.of(file))
    System.setProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:$port")
    args.subList(advisoriesAt, advisoriesAt + 2).clear()
  }
  val dir = args.removeFirstOrNull()?.let(::File) ?: throw CommandFailure("usage: DIR COMMAND... [--advisories FILE]")
  if (!dir.isDirectory) throw CommandFailure("$dir is not a folder")
  val host = Host.open(dir)
  val commands = splitCommands(args)
  if (commands.isEmpty()) throw CommandFailure("no command given")
  for (command in commands) host.execute(command)
}

/** Splits the arguments into commands, each a name followed by its arguments. */
private fun splitCommands(args: List<String>): List<List<String>> {
  val result = mutableListOf<MutableList<String>>()
  for (arg in args) {
    // `ui-setting toolbar ...`: the setting's name is no new command
    val nameOfSetting = result.lastOrNull()?.let { it.size == 1 && it[0] == "ui-setting" } == true
    if ((arg in Host.COMMANDS && !nameOfSetting) || result.isEmpty()) result += mutableListOf(arg) else result.last() += arg
  }
  return result
}

class Host(val project: HostProject) {
  val root: File get() = File(project.basePath)

  fun execute(command: List<String>) {
    when (command.first()) {
      "inspect" -> inspect(command.drop(1))
      "fix" -> fix(command.drop(1))
      "ignore" -> ignore(command.drop(1))
      "link" -> link(command.drop(1))
      "commit" -> commit(command.drop(1))
      "touch" -> touch(command.drop(1))
      "inspect-all" -> inspectAll(command.drop(1))
      "tab" -> tab(command.drop(1))
      "action" -> action(command.drop(1))
      "select" -> select(command.drop(1))
      "dialog-ok" -> dialogOk(command.drop(1))
      "server-stop" -> serverStop(command.drop(1))
      "advisories" -> advisories(command.drop(1))
      "station-echo" -> stationEcho(command.drop(1))
      "shared-indexes", "stub-chunk", "index-settings", "index-suggestions", "notebook-setting" -> indexCommand(command)
      in CWM_COMMANDS -> cwmCommand(command)
      in CWM_FOLLOWING_COMMANDS -> cwmFollowingCommand(command)
      in CWM_EXTRA_COMMANDS -> cwmExtraCommand(command)
      in VCS_COMMANDS -> vcsCommand(command)
      in INLINE_COMMANDS -> inlineCommand(command)
      "backend" -> backend(command.drop(1))
      "backend-action" -> backendAction(command.drop(1))
      "run-suppressed" -> runSuppressed()
      "port-forwarding" -> portForwarding(command.drop(1))
      "run-icon" -> runIcon(command.drop(1)); "all-configurations" -> allConfigurations(command.drop(1))
      "task-cancel" -> taskCancel(); "test-navigate" -> testNavigate(command.drop(1))
      else -> throw CommandFailure("unknown command ${command.first()}")
    }
  }

  fun file(path: String): VirtualFile =
    com.intellij.openapi.vfs.LocalFileSystem.findFileByPath(File(root, path).path) ?: throw CommandFailure("no file $path")

  fun psiFile(path: String): PsiFile = PsiManager.getInstance(project).findFile(file(path)) ?: throw CommandFailure("$path is not a file")

  /** Waits until the background check has an answer for every package the project uses, or a check failed (its notification was shown) since the last re-check. */
  fun awaitSettled() = runBlocking {
    val recheck = com.intellij.packageChecker.service.PackageChecker.getInstance(project).recheckTime
    fun failed() = (com.intellij.notification.Notification.lastShown[project to "Security"] ?: -1) >= recheck.value
    withTimeoutOrNull(60_000) {
      val settled = async { HeadlessSynchronizationService.getInstance(project).waitForCheckPackagesCompleted() }
      while (!settled.isCompleted && !failed()) delay(50)
      settled.cancel()
    } ?: throw CommandFailure("the package check did not settle in time")
    delay(200)
  }

  /** Runs every registered local inspection on [file] and returns the problems found. */
  fun problems(file: PsiFile): List<ProblemDescriptor> {
    val manager = InspectionManager.getInstance(project)
    return Extensions.inspections(project).filterIsInstance<LocalInspectionTool>().flatMap { tool ->
      val holder = ProblemsHolder(manager, file, false)
      val visitor = tool.buildVisitor(holder, false)
      visitor.visitFile(file)
      fun visit(element: PsiElement) { element.children.forEach { it.accept(visitor); visit(it) } }
      visit(file)
      holder.results
    }
  }

  private fun inspect(args: List<String>) {
    val path = args.firstOrNull { !it.startsWith("--") } ?: throw CommandFailure("inspect FILE")
    val file = psiFile(path)
    awaitSettled()
    val problems = problems(file)
    if (problems.isEmpty()) println("no problems")
    for (problem in problems) {
      val fixes = problem.fixes.orEmpty().joinToString(", ") { it.getName() }
      println("problem: $path:${problem.lineNumber + 1}: ${problem.descriptionTemplate} [$fixes]")
      if ("--html" in args) println("popup: ${problem.tooltipTemplate}")
    }
  }

  /** Applies the quick fix [name] of a problem on [line] and prints the line afterwards. */
  private fun fix(args: List<String>) {
    val (path, line, name) = args.takeIf { it.size == 3 } ?: throw CommandFailure("fix FILE LINE NAME")
    val file = psiFile(path)
    awaitSettled()
    val problem = problems(file).firstOrNull { it.lineNumber + 1 == line.toIntOrNull() && it.fixes.orEmpty().any { f -> f.getName() == name } }
      ?: throw CommandFailure("no fix '$name' on $path:$line")
    val quickFix = problem.fixes.orEmpty().first { it.getName() == name } as com.intellij.codeInspection.LocalQuickFix
    // The fix runs on the event thread with no write action or undoable command around it, unlike
    // the platform, which wraps a fix whose startInWriteAction() is true in a write action inside
    // a command.
    ApplicationManager.getApplication().invokeAndWait { quickFix.applyFix(project, problem) }
    println("fixed: $path:$line: ${file(path).readText().lines()[line.toInt() - 1]}")
  }

  /** Adds a row to an inspection's ignore table and turns its switch on, as its option pane does. */
  private fun ignore(args: List<String>) {
    val (path, pkg, module, reason) = args.takeIf { it.size == 4 } ?: throw CommandFailure("ignore FILE PACKAGE MODULE REASON")
    val file = psiFile(path)
    val coordinates = if (':' in pkg) pkg else
      com.intellij.packageChecker.service.PackageService.getInstance(project).declaredDependencies(file)
        .firstOrNull { it.pkg.name.equals(pkg, ignoreCase = true) }?.pkg?.searchCoordinates ?: throw CommandFailure("$path declares no $pkg")
    val tools = Extensions.inspections(project).filter { tool -> tool.getOptionsPane().components.any { it is com.intellij.codeInspection.options.OptTable } }
    if (tools.isEmpty()) throw CommandFailure("no inspection has an ignore table")
    for (tool in tools) OptionPanes.setRow(tool, listOf(module, coordinates, reason))
    println("ignored: $coordinates in $module: $reason")
  }

  /** Clicks a link of an inspection popup. */
  private fun link(args: List<String>) {
    val href = args.singleOrNull() ?: throw CommandFailure("link HREF")
    val registration = Extensions.registered("com.intellij.codeInsight.linkHandler").firstOrNull { href.startsWith(it.attributes["prefix"].orEmpty()) }
      ?: throw CommandFailure("no link handler for $href")
    val handler = Extensions.appExtensions("com.intellij.codeInsight.linkHandler")[Extensions.registered("com.intellij.codeInsight.linkHandler").indexOf(registration)]
      as com.intellij.codeInsight.highlighting.TooltipLinkHandler
    val suffix = href.removePrefix(registration.attributes.getValue("prefix"))
    if (suffix.startsWith("dependency")) awaitSettled() // such a link is in the tooltip of a problem the check reported
    // The editor handed to the link handler sets only the project; a link clicked in the platform
    // comes with the real editor that shows the file and the popup.
    val editor = object : com.intellij.openapi.editor.Editor { override val project = this@Host.project }
    handler.getDescription(suffix, editor)?.let { println("description: ${it.replace(Regex("<[^>]+>"), "").replace(Regex("\\s+"), " ").trim()}") }
    ApplicationManager.getApplication().invokeAndWait { handler.handleLink(suffix, editor) }
    afterLink(suffix)
  }

  /** Tells the project that [args] changed on disk: the files are read again and the change listeners run. */
  private fun touch(args: List<String>) {
    if (args.isEmpty()) throw CommandFailure("touch FILE...")
    for (path in args) {
      val file = file(path)
      (PsiManager.getInstance(project) as HostPsiManager).forget(file)
      com.intellij.openapi.vfs.VirtualFileManager.changed(file)
      println("touched: $path")
    }
  }

  /** Shows the commit options, runs the enabled commit checks on the files and prints their problems. */
  private fun commit(arguments: List<String>) {
    val args = arguments.toMutableList()
    val off = args.indexOf("--off").takeIf { it >= 0 }?.let { at -> args.getOrNull(at + 1).also { args.subList(at, at + 2).clear() } }
    val files = args.map { file(it) }
    // The panel supplies only the project and the files, so this stub's CheckinProjectPanel must
    // give its other members bodies; the platform's interface also asks for the commit message,
    // the roots and more.
    val panel = object : com.intellij.openapi.vcs.checkin.CheckinProjectPanel {
      override val project = this@Host.project
      override val virtualFiles = files
    }
    val handlers = Extensions.appExtensions("com.intellij.checkinHandlerFactory")
      .map { (it as com.intellij.openapi.vcs.checkin.CheckinHandlerFactory).createHandler(panel, com.intellij.openapi.vcs.checkin.CommitContext()) }
    for (option in handlers.mapNotNull { it.getBeforeCheckinConfigurationPanel() as? com.intellij.openapi.vcs.changes.ui.BooleanCommitOption }) {
      if (option.title == off) option.isSelected = false
      println("option: [${if (option.isSelected) "x" else " "}] ${option.title}")
    }
    awaitSettled()
    // Only the committed files are given; the platform's CommitInfo also carries the committed
    // changes and the commit context that checks may read.
    val info = object : com.intellij.openapi.vcs.checkin.CommitInfo { override val committedVirtualFiles = files }
    val problems = handlers.filterIsInstance<com.intellij.openapi.vcs.checkin.CommitCheck>().sortedBy { it.getExecutionOrder() }
      .filter { it.isEnabled() }.mapNotNull { runBlocking { it.runCheck(info) } }
    if (problems.isEmpty()) println("commit: ok")
    problems.forEach { println("commit problem: ${it.text}") }
  }

  companion object {
    val COMMANDS = setOf("inspect", "fix", "ignore", "link", "commit", "touch", "tab", "action", "select", "dialog-ok", "server-stop", "advisories", "station-echo", "shared-indexes", "stub-chunk", "index-settings", "index-suggestions", "notebook-setting", "inspect-all", "backend", "backend-action", "run-suppressed", "port-forwarding", "run-icon", "all-configurations", "task-cancel", "test-navigate") + CWM_COMMANDS + CWM_FOLLOWING_COMMANDS + CWM_EXTRA_COMMANDS + VCS_COMMANDS + INLINE_COMMANDS

    /** Opens [dir] as a project: a module for each folder holding a build file, else one for [dir]. */
    fun open(dir: File): Host {
      System.setProperty("java.awt.headless", "true")
      ApplicationManager.setApplication(HostApplication())
      val root = VirtualFile.of(dir)
      val moduleRoots = dir.absoluteFile.normalize().walkTopDown()
        .onEnter { it == dir.absoluteFile.normalize() || (it.name !in SKIPPED_FOLDERS && !it.name.startsWith(".")) }
        .filter { it.isDirectory && it.list()?.any { name -> name in BUILD_FILES } == true }
        .map { VirtualFile.of(it) }.toList()
        .ifEmpty { listOf(root) }
      val project = HostProject(root, moduleRoots)
      com.intellij.openapi.project.ProjectLocator.openProjects += project
      return Host(project).also { it.startUp() }
    }
  }

  /** Subscribes the declared listeners and runs the startup activities. */
  private fun startUp() {
    Actions.register()
    for (listener in Extensions.registered("projectListeners")) {
      // Each declared listener is made at once, at startup; the platform makes a declared listener
      // only when its topic is first published to.
      project.messageBus.add(Class.forName(listener.attributes.getValue("topic")), Services.create(Class.forName(listener.className), project))
    }
    for (listener in Extensions.registered("applicationListeners")) {
      ApplicationManager.getApplication().messageBus.add(Class.forName(listener.attributes.getValue("topic")), Services.create(Class.forName(listener.className), null))
    }
    // Services marked preload="true" are made when the project opens.
    for (service in Extensions.registered("com.intellij.projectService").filter { it.attributes["preload"] == "true" }) project.getService(Class.forName(service.attributes["serviceInterface"] ?: service.className))
    for (activity in Extensions.projectExtensions(project, "com.intellij.postStartupActivity")) {
      // The activities run one after another on this thread and finish before any command runs,
      // whereas the platform runs post-startup activities in the background after the project has
      // opened.
      runBlocking { (activity as com.intellij.openapi.startup.ProjectActivity).execute(project) }
    }
  }
}
