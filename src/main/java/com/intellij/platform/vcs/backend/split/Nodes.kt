package com.intellij.platform.vcs.backend.split

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.LocalChangeList
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import java.awt.Color
import java.io.File

/** What the frontend shows for a node of the local changes tree. */
data class NodePresentation(val text: String, val icon: String?, val isHelperNode: Boolean, val backgroundColor: Color?)

/** A node of the local changes tree with its protocol id. */
class Node(var nodeId: Int, val presentation: NodePresentation) {
  val children: MutableList<Node> = mutableListOf()
  override fun toString() = "Node($nodeId, ${presentation.text})"
}

/** Renders change-tree nodes: change lists by name, changes by their path in the project. */
class NodeModelRenderer(private val project: Project) {
  fun render(node: ChangesBrowserNode<*>): NodePresentation = when (val value = node.userObject) {
    is LocalChangeList -> NodePresentation(value.name, "changelist", false, null)
    is Change -> NodePresentation(relativePath(value.path), "file-" + value.type.name.lowercase(), false, null)
    else -> NodePresentation(value.toString(), null, true, null)
  }

  private fun relativePath(path: String): String =
    project.basePath?.let { File(path).relativeToOrNull(File(it))?.path } ?: path
}

fun ChangesBrowserNode<*>.toPresentationModel(renderer: NodeModelRenderer): NodePresentation = renderer.render(this)

private fun sameSubtree(a: Node, b: Node): Boolean =
  a.presentation == b.presentation && a.children.size == b.children.size && a.children.indices.all { sameSubtree(a.children[it], b.children[it]) }

private fun copyIds(from: Node, to: Node) {
  to.nodeId = from.nodeId
  from.children.indices.forEach { copyIds(from.children[it], to.children[it]) }
}

/**
 * Gives new nodes the ids of old ones: a whole subtree that is unchanged keeps all its ids; a node whose own presentation
 * is unchanged but whose children differ keeps a new id (it must be sent again), while its children are matched in turn.
 */
fun tryReuseOldIds(old: List<Node>, new: List<Node>) {
  val remaining = old.toMutableList()
  for (node in new) {
    val same = remaining.firstOrNull { sameSubtree(it, node) }
    if (same != null) {
      copyIds(same, node)
      remaining.remove(same)
      continue
    }
    val similar = remaining.firstOrNull { it.presentation == node.presentation } ?: continue
    remaining.remove(similar)
    tryReuseOldIds(similar.children, node.children)
  }
}

private fun Node.flatten(): Sequence<Node> = sequenceOf(this) + children.asSequence().flatMap { it.flatten() }

/** Gives leaves that still have new ids the id of an unused old leaf with the same presentation. */
fun tryReuseOldLeafNodes(old: List<Node>, new: List<Node>) {
  val oldIds = old.flatMap { it.flatten() }.mapTo(HashSet()) { it.nodeId }
  val used = new.flatMap { it.flatten() }.mapTo(HashSet()) { it.nodeId }
  val free = old.flatMap { it.flatten() }.filter { it.children.isEmpty() && it.nodeId !in used }.toMutableList()
  for (leaf in new.flatMap { it.flatten() }) {
    if (leaf.children.isNotEmpty() || leaf.nodeId in oldIds) continue
    val match = free.firstOrNull { it.presentation == leaf.presentation } ?: continue
    free.remove(match)
    leaf.nodeId = match.nodeId
  }
}
