// Stand-in for the host platform's changes tree: nodes, grouping support and the model builder
// (change lists with their changes, then one tag node per non-empty group of other files; no grouping by folder).
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.LocalChangeList
import com.intellij.ui.content.Content
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

open class ChangesBrowserNode<T>(value: T) : DefaultMutableTreeNode(value)

object ChangesTree {
  @JvmField val DEFAULT_GROUPING_KEYS: List<String> = emptyList()
}

class ChangesGroupingSupport(val project: Project, source: Any, val showConflictsNode: Boolean) {
  private val support = PropertyChangeSupport(source)
  var grouping: Set<String> = emptySet()
    private set

  fun setGroupingKeysOrSkip(keys: Set<String>) {
    val old = grouping
    grouping = keys
    support.firePropertyChange("grouping", old, keys)
  }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = support.addPropertyChangeListener(listener)
}

class TreeModelBuilder(val project: Project, val grouping: Set<String>) {
  private val root = ChangesBrowserNode<Any>("root")

  /**
   * Ignores skipSingleDefault and data: each list always gets its own node, unlike the platform,
   * which can leave out the node of a single default list.
   */
  fun setChangeLists(lists: List<LocalChangeList>, skipSingleDefault: Boolean, data: Any?) = apply {
    for (list in lists) root.add(ChangesBrowserNode(list).apply { list.changes.forEach { add(ChangesBrowserNode(it)) } })
  }

  private fun tag(name: String, items: Collection<Any>) = apply {
    if (items.isNotEmpty()) root.add(ChangesBrowserNode(name).apply { items.forEach { add(ChangesBrowserNode(it)) } })
  }

  fun setLocallyDeletedPaths(items: Collection<Any>) = tag("Locally Deleted Files", items)
  fun setModifiedWithoutEditing(items: Collection<Any>) = tag("Modified without Checkout", items)
  fun setSwitchedFiles(items: Map<*, *>) = tag("Switched Files", items.keys.filterNotNull())
  fun setSwitchedRoots(items: Map<*, *>) = tag("Switched Roots", items.keys.filterNotNull())
  fun setLockedFolders(items: Collection<Any>) = tag("Locked Folders", items)
  fun setLogicallyLockedFiles(items: Map<*, *>) = tag("Locked Files", items.keys.filterNotNull())
  fun setUnversioned(items: Collection<Any>) = tag("Unversioned Files", items)

  fun build(): DefaultTreeModel = DefaultTreeModel(root)
}

/** The launcher has no Commit tool window: no content is found. */
class ChangesViewContentManager {
  fun findContent(name: String): Content? = null

  companion object {
    const val LOCAL_CHANGES = "Local Changes"
    @JvmStatic fun getInstance(project: Project): ChangesViewContentManager = project.getService(ChangesViewContentManager::class.java)
  }
}
