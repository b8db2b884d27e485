// Host stand-in: commands on the Problems View tabs (open a tab, perform its actions, select a row and read the
// preview), on open dialogs, and on the vulnerability server replacement.
package host

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.treeStructure.SimpleNode
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JSplitPane
import javax.swing.JTextField
import javax.swing.JTree
import javax.swing.text.html.HTML
import javax.swing.text.html.HTMLDocument
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

/** Opens the Problems View on the tab [args]`[0]`, waits for the check and prints the tab; `--png FILE` paints it. */
fun Host.tab(args: List<String>) {
  val png = args.indexOf("--png").takeIf { it >= 0 }?.let { File(args.getOrNull(it + 1) ?: throw CommandFailure("--png needs a file")) }
  val name = args.firstOrNull { !it.startsWith("--") && File(it) != png } ?: throw CommandFailure("tab NAME [--png FILE]")
  val window = problemsView()
  val content = window.getContentManager().contents.find { it.displayName.equals(name, ignoreCase = true) }
    ?: throw CommandFailure("no tab '$name' (tabs: ${window.getContentManager().contents.joinToString { "${it.displayName}" }})")
  onEdt {
    window.show()
    window.getContentManager().setSelectedContent(content, true, true)
  }
  awaitSettled()
  println("tab: ${content.displayName}")
  settled { tabLines(content.component) }.forEach(::println)
  png?.let { paint(window.component, it); println("png: $it") }
}

/** Performs the action [args]`[0]` on the open tab, with the data of its tree (or of the tab). */
fun Host.action(args: List<String>) {
  val id = args.singleOrNull() ?: throw CommandFailure("action ID")
  val action = ActionManager.getInstance().getAction(id) ?: throw CommandFailure("no action $id")
  val tab = openTab()
  val target = descendants(tab).filterIsInstance<JTree>().firstOrNull() ?: tab
  val state = onEdt {
    val event = AnActionEvent.createFromAnAction(action, null, "ToolwindowToolbar", target)
    action.update(event)
    if (!event.presentation.isEnabledAndVisible()) throw CommandFailure("action $id is disabled here")
    action.actionPerformed(event)
    (action as? ToggleAction)?.isSelected(AnActionEvent.createFromAnAction(action, null, "ToolwindowToolbar", target))
  }
  println("action: $id" + (state?.let { if (it) " [x]" else " [ ]" } ?: ""))
}

/** Selects the row of [args]`[0]` (a name, name:version or the row's text) in the open tab and prints the preview. */
fun Host.select(args: List<String>) {
  val wanted = args.singleOrNull() ?: throw CommandFailure("select PACKAGE")
  val tree = descendants(openTab()).filterIsInstance<JTree>().firstOrNull() ?: throw CommandFailure("the tab shows no tree")
  val path = onEdt {
    treeNodes(tree).map { it.second }.firstOrNull { path ->
      val text = rowText(tree, path.lastPathComponent)
      text.equals(wanted, ignoreCase = true) || text.startsWith("$wanted:", ignoreCase = true)
    }
  } ?: throw CommandFailure("no row $wanted in the tree")
  onEdt {
    tree.selectionPath = path
    tree.scrollPathToVisible(path)
  }
  printPreview()
}

/** After a `dependency?...` tooltip link: waits for the tab to select the package and prints the preview. */
fun Host.afterLink(suffix: String) {
  if (!suffix.startsWith("dependency")) return
  val selected = (0 until 50).any {
    Thread.sleep(100)
    onEdt { runCatching { descendants(openTab()).filterIsInstance<JTree>().any { it.selectionPath != null } }.getOrDefault(false) }
  }
  if (selected) printPreview() else println("preview: nothing selected")
}

/** Presses OK in the open dialog; a non-empty REASON is chosen from its combo box, or typed into its reason field. */
fun Host.dialogOk(args: List<String>) {
  val dialog = DialogWrapper.open.lastOrNull() ?: throw CommandFailure("no dialog is open")
  val reason = args.joinToString(" ")
  onEdt {
    if (reason.isNotEmpty()) choose(dialog.contentPane, reason)
    dialog.clickOk()
  }
  println("dialog-ok: ${dialog.title}")
}

/** Stops the vulnerability server replacement: the client's next requests fail. */
fun Host.serverStop(args: List<String>) {
  VulnerabilityServer.stop()
  println("server: stopped")
}

/** Points the vulnerability server replacement at the advisories file [args]`[0]`. */
fun Host.advisories(args: List<String>) {
  val file = args.singleOrNull()?.let { java.nio.file.Path.of(it) } ?: throw CommandFailure("advisories FILE")
  if (!java.nio.file.Files.isRegularFile(file)) throw CommandFailure("no advisories file $file")
  VulnerabilityServer.advisories = file
  println("server: advisories $file")
}

private fun Host.problemsView(): ToolWindow =
  onEdt { ToolWindowManager.getInstance(project).getToolWindow(ToolWindowManager.PROBLEMS_VIEW)!! }

private fun Host.openTab(): JComponent {
  val window = problemsView()
  return window.getContentManager().selectedContent?.component?.takeIf { window.isVisible }
    ?: throw CommandFailure("no tab is open: run tab NAME first")
}

private fun Host.printPreview() {
  val tab = openTab()
  val preview = descendants(tab).filterIsInstance<JSplitPane>().firstOrNull()?.rightComponent ?: throw CommandFailure("the tab shows no preview")
  val lines = settled(requireText = true) { previewLines(preview) }
  lines.ifEmpty { listOf("preview: (empty)") }.forEach(::println)
}

/** Samples [snapshot] on the Swing thread until three samples in a row agree (at most 10 s). */
private fun settled(requireText: Boolean = false, snapshot: () -> List<String>): List<String> {
  var last: List<String>? = null
  var same = 0
  repeat(50) {
    Thread.sleep(200)
    val now = onEdt(snapshot)
    if (now == last && (!requireText || now.isNotEmpty())) same++ else same = 0
    last = now
    if (same == 2) return now
  }
  return last.orEmpty()
}

/** The tree as indented rows with their icon names (severity), or the tab's empty-state text. */
private fun tabLines(tab: Component): List<String> {
  val tree = descendants(tab).filterIsInstance<JTree>().firstOrNull()
  if (tree == null) {
    val empty = descendants(tab).filterIsInstance<JBPanelWithEmptyText>().firstOrNull() ?: return listOf("tab: (no content)")
    return empty.emptyText.text.lines().map { "empty: $it" }
  }
  val rows = treeNodes(tree).map { (depth, path) ->
    val node = path.lastPathComponent
    val icon = ((node as? DefaultMutableTreeNode)?.userObject as? SimpleNode)?.presentation?.getIcon()
    "tree: " + "  ".repeat(depth) + rowText(tree, node) + (icon?.let { " [$it]" } ?: "")
  }
  return rows.ifEmpty { listOf("tree: (empty)") }
}

/** Every node below the root (the root too when it is shown) with its depth, in depth-first order. */
private fun treeNodes(tree: JTree): List<Pair<Int, TreePath>> {
  val model = tree.model
  val result = mutableListOf<Pair<Int, TreePath>>()
  fun walk(path: TreePath, depth: Int) {
    val node = path.lastPathComponent
    for (i in 0 until model.getChildCount(node)) {
      val child = path.pathByAddingChild(model.getChild(node, i))
      result += depth to child
      walk(child, depth + 1)
    }
  }
  val root = model.root ?: return result
  if (tree.isRootVisible) result += 0 to TreePath(root)
  walk(TreePath(root), if (tree.isRootVisible) 1 else 0)
  return result
}

private fun rowText(tree: JTree, node: Any): String = tree.convertValueToText(node, false, false, tree.model.isLeaf(node), -1, false)

/** The text of each shown HTML pane of the preview, then its links. */
private fun previewLines(preview: Component): List<String> =
  descendants(preview).filterIsInstance<JEditorPane>().filter { it.isVisible }.flatMap { pane ->
    val doc = pane.document
    val text = doc.getText(0, doc.length).replace(Regex("\\s+"), " ").trim()
    if (text.isEmpty()) return@flatMap emptyList()
    val links = mutableListOf<String>()
    if (doc is HTMLDocument) {
      val it = doc.getIterator(HTML.Tag.A)
      while (it.isValid) {
        links += "  link: ${doc.getText(it.startOffset, it.endOffset - it.startOffset).trim()} -> ${it.attributes.getAttribute(HTML.Attribute.HREF)}"
        it.next()
      }
    }
    listOf("preview: $text") + links
  }.toList()

/** Chooses [reason] in a combo box of [panel]; else picks the item that shows a text field and types it there. */
private fun choose(panel: Container, reason: String) {
  val combos = descendants(panel).filterIsInstance<JComboBox<*>>().toList()
  for (combo in combos) {
    val index = (0 until combo.itemCount).firstOrNull { "${combo.getItemAt(it)}" == reason }
    if (index != null) { combo.selectedIndex = index; return }
  }
  fun field() = descendants(panel).filterIsInstance<JTextField>().firstOrNull { f -> generateSequence<Component>(f) { it.parent }.takeWhile { it !== panel }.all { it.isVisible } }
  search@ for (combo in combos) for (i in 0 until combo.itemCount) {
    combo.selectedIndex = i
    if (field() != null) break@search
  }
  (field() ?: throw CommandFailure("the dialog has no field for the reason '$reason'")).text = reason
}

private fun paint(component: JComponent, file: File) = onEdt {
  component.setSize(1000, 600)
  fun layout(c: Component) { if (c is Container) { c.doLayout(); c.components.forEach(::layout) } }
  layout(component)
  val image = BufferedImage(component.width, component.height, BufferedImage.TYPE_INT_RGB)
  val g = image.createGraphics()
  g.color = Color.WHITE
  g.fillRect(0, 0, image.width, image.height)
  component.printAll(g)
  g.dispose()
  file.absoluteFile.parentFile?.mkdirs()
  ImageIO.write(image, "png", file)
}

private fun descendants(c: Component): Sequence<Component> = sequence {
  yield(c)
  if (c is Container) c.components.forEach { yieldAll(descendants(it)) }
}

private fun <T> onEdt(block: () -> T): T {
  var result: Result<T>? = null
  ApplicationManager.getApplication().invokeAndWait { result = runCatching(block) }
  return result!!.getOrThrow()
}
