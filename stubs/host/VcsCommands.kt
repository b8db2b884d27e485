// Host stand-in: the split VCS commands. The launcher marks files changed on behalf of a client, plays the frontend of
// the local-changes window and of the split diff, and shows the line-status user icons.
package host

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.chains.DiffRequest
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.DiffRequestProducer
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.Side
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.DiffPreviewProvider
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.ide.model.DiffFoldingDescription
import com.jetbrains.rd.ide.model.DiffFoldingDescriptionRequest
import com.jetbrains.rd.ide.model.DiffVcsModel
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.diffViewer.DiffRequestChainModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import kotlin.reflect.full.callSuspend
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.runBlocking

val VCS_COMMANDS = setOf("vcs-mark", "local-changes", "show-diff", "user-icon", "diff-tab-name", "diff-chain", "diff-navigatable", "diff-caret", "diff-fold")

private const val SPLIT = "com.intellij.platform.vcs.backend.split"
private val windows = HashMap<Host, LocalChangesWindowModel>()

private fun call(cls: String, name: String, vararg args: Any?): Any? =
  Class.forName(cls).methods.first { it.name == name && it.parameterCount == args.size }.invoke(null, *args)

fun Host.vcsCommand(command: List<String>) {
  val args = command.drop(1)
  when (command.first()) {
    "vcs-mark" -> vcsMark(args)
    "local-changes" -> printLocalChanges()
    "show-diff" -> {
      val text = args.joinToString(" ")
      val model = windows[this] ?: throw CommandFailure("no local-changes window")
      val id = model.tree.nodes.entries.firstOrNull { it.value.text == text }?.key ?: throw CommandFailure("no node $text")
      model.showDiff.sync(id)
    }
    "user-icon" -> {
      val user = args.firstOrNull()?.let { name -> cwmSession().model.users.values.firstOrNull { it.name == name } }
      val icon = call("$SPLIT.BackendLineStatusClientIdRendererKt", "createUserIcon", user)!!
      fun hex(getter: String) = "#%06X".format((icon.javaClass.getMethod(getter).invoke(icon) as java.awt.Color).rgb and 0xFFFFFF)
      println("icon: ${icon.javaClass.getMethod("getInitials").invoke(icon)} bg=${hex("getBackground")} fg=${hex("getForeground")}")
    }
    "diff-tab-name" -> println("tab: ${call("$SPLIT.diff.BackendServerDiffManagerKt", "getDiffEditorTabName", args.joinToString(" "))}")
    "diff-chain" -> diffChain(args.singleOrNull() ?: throw CommandFailure("diff-chain simple|chain|producers|preview|preview-plain"))
    "diff-navigatable" -> diffNavigatable(args)
    "diff-caret", "diff-fold" -> frontendDiff(command.first(), args.mapNotNull { it.toIntOrNull() })
  }
  flushUi()
}

/** `vcs-mark FILE changed|added|deleted [--as NAME]`: the client edits the file; prints the change list it lands in. */
private fun Host.vcsMark(args: List<String>) {
  val (path, kind) = args.takeIf { it.size >= 2 } ?: throw CommandFailure("vcs-mark FILE changed|added|deleted [--as NAME]")
  val type = mapOf("changed" to Change.Type.MODIFICATION, "added" to Change.Type.NEW, "deleted" to Change.Type.DELETED)[kind]
    ?: throw CommandFailure("vcs-mark FILE changed|added|deleted")
  val client = args.getOrNull(args.indexOf("--as") + 1)?.takeIf { "--as" in args }?.let { ClientId(it) } ?: ClientId.localId
  if (client != ClientId.localId) cwmSession().id(client.value)
  val list = ClientId.withClientId(client) { ChangeListManager.getInstance(project).markChanged(File(root, path).path, type) }
  println("change: $path $type -> ${list.name}")
}

/** Opens the backend's local-changes window for the owner's session (first time), waits for its updates, prints it. */
private fun Host.printLocalChanges() {
  val model = windows.getOrPut(this) {
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    LocalChangesWindowModel().also { model ->
      val handler = Class.forName("$SPLIT.BackendLocalChangesWindowHandler").declaredConstructors.single()
      handler.isAccessible = true
      handler.newInstance(session, Lifetime.Eternal.createNested(), model)
    }
  }
  Thread.sleep(400)
  flushUi()
  println("title: ${model.title.value}")
  fun print(id: Int, depth: Int) {
    val item = model.tree.nodes[id] ?: return println("tree: ${"  ".repeat(depth)}<missing $id>")
    println("tree: ${"  ".repeat(depth)}${item.text}${item.icon?.let { " [$it]" } ?: ""}")
    item.children.forEach { print(it, depth + 1) }
  }
  if (model.tree.roots.value.isEmpty()) println("tree: (empty)")
  model.tree.roots.value.forEach { print(it, 0) }
}

private fun producer(name: String) = object : DiffRequestProducer { override val name = name }

/** Makes a diff file of each kind and prints whether and which request chain the helpers extract. */
private fun diffChain(kind: String) {
  val chain = object : DiffRequestChain { override val requests = listOf(producer("a.txt"), producer("b.txt")) }
  val file = when (kind) {
    "simple" -> SimpleDiffVirtualFile(DiffRequest("a.txt"))
    "chain" -> ChainDiffVirtualFile(chain, "Changes")
    "producers" -> object : DiffVirtualFileWithProducers("Producers") {
      override fun collectDiffProducers(selectedOnly: Boolean) = listOf(producer("c.txt"))
    }
    "preview" -> PreviewDiffVirtualFile(object : ChainBackedDiffPreviewProvider { override fun createDiffRequestChain() = chain })
    "preview-plain" -> PreviewDiffVirtualFile(object : DiffPreviewProvider {})
    else -> throw CommandFailure("diff-chain simple|chain|producers|preview|preview-plain")
  }
  val helpers = "$SPLIT.diff.BackendServerDiffManagerKt"
  println("can extract: ${call(helpers, "canExtractRequestChain", file)}")
  val extracted = call(helpers, "extractRequestChain", file) as DiffRequestChain?
  println("chain: ${extracted?.requests?.joinToString(", ") { it.name } ?: "none"}")
}

private class PlainEditor : Editor { override val project = null }

/** `diff-navigatable remote|oneside|twoside INDEX OFFSET`: the navigatable the helpers make for a diff editor. */
private fun Host.diffNavigatable(args: List<String>) {
  val index = args.getOrNull(1)?.toIntOrNull() ?: 0
  val offset = args.getOrNull(2)?.toIntOrNull() ?: 0
  val file = ChainDiffVirtualFile(SimpleDiffRequestChain(DiffRequest("a.txt")), "Changes")
  val editor: Any = when (args.firstOrNull()) {
    "remote" -> {
      val cls = Class.forName("$SPLIT.diff.DiffRequestRemoteEditor")
      val viewer = TwoSideDiffViewerModel().apply { state.set(TwoSideState(1, offset)) }
      val chainModel = DiffRequestChainModel().apply { this.index.set(index); this.viewer.set(viewer) }
      cls.getConstructor(com.intellij.diff.editor.DiffViewerVirtualFile::class.java).newInstance(file).also { e ->
        val handler = Class.forName("${cls.name}\$Handler").getConstructor(DiffRequestChainModel::class.java).newInstance(chainModel)
        cls.methods.first { it.name == "setHandler" }.invoke(e, handler)
      }
    }
    "oneside", "twoside" -> {
      val editors = listOf(PlainEditor(), PlainEditor()).onEach { it.caretModel.moveToOffset(offset) }
      val viewer = if (args[0] == "oneside") OnesideTextDiffViewer(editors[0]) else TwosideTextDiffViewer(editors, Side.RIGHT)
      val changes = List(index + 2) { "change$it" }
      DiffEditorViewerFileEditor(file, ChangeViewDiffRequestProcessor(changes, changes[index], viewer))
    }
    else -> throw CommandFailure("diff-navigatable remote|oneside|twoside INDEX OFFSET")
  }
  val navigatable = call("$SPLIT.diff.BackendServerDiffManagerKt", "createDiffNavigatable", project, file, editor)
    ?: return println("navigatable: none")
  fun get(name: String) = navigatable.javaClass.getMethod(name).invoke(navigatable)
  println("navigatable: ${(get("getFile") as com.intellij.openapi.vfs.VirtualFile).name} index=${get("getIndex")} state=${get("getState")}")
}

/** The frontend two-sided diff viewer: `diff-caret SIDE OFFSET` moves a caret, `diff-fold START END` asks for a fold's text. */
private fun frontendDiff(command: String, numbers: List<Int>) {
  val vcsModel = DiffVcsModel()
  // The launcher plays the backend: a folded block is described by its length.
  vcsModel.getFoldingDescription.set { r -> DiffFoldingDescription("${r.endLine - r.startLine} unchanged lines", r.startLine) }
  val model = TwoSideDiffViewerModel()
  val editors = listOf(PlainEditor(), PlainEditor())
  val cls = Class.forName("com.intellij.platform.vcs.frontend.split.diff.FrontendTwoSideDiffViewer")
  val viewer = cls.constructors.single().newInstance(vcsModel, model, editors)
  if (command == "diff-caret") {
    val (side, offset) = numbers.takeIf { it.size == 2 } ?: throw CommandFailure("diff-caret SIDE OFFSET")
    cls.getMethod("setCurrentSide", Int::class.java).invoke(viewer, side)
    editors[side].caretModel.moveToOffset(offset)
    println("state: ${model.state.valueOrNull}")
  } else {
    val (start, end) = numbers.takeIf { it.size == 2 } ?: throw CommandFailure("diff-fold START END")
    val fetcher = Class.forName("com.intellij.platform.vcs.frontend.split.diff.DiffFoldingDescriptionFetcher").kotlin
    val instance = fetcher.constructors.single().apply { isAccessible = true }.call(viewer, DiffFoldingDescriptionRequest(start, end))
    val description = fetcher.members.first { it.name == "getDescription" }.apply { isAccessible = true }
    println("folded: ${runBlocking { description.callSuspend(instance) }}")
  }
}
