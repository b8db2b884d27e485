/*
 * Mirrors a client session's local changes tree into the Rd LocalChangesWindowModel. Change list
 * events go through a merging queue, then the tree is rebuilt with TreeModelBuilder and flattened
 * into Node objects with integer ids. Those ids are diffed against the model's node map, so only
 * added ids are sent and only vanished ids are removed. idToDataMap maps ids back to backend
 * nodes, so showDiff requests and getNodeById resolve against the latest rebuild. Grouping changes
 * rebuild at once, bypassing the queue.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.VcsBundle
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListAdapter
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesGroupingSupport
import com.intellij.openapi.vcs.changes.ui.ChangesTree
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

internal class BackendLocalChangesWindowHandler(
  private val session: ClientProjectSession,
  lifetime: Lifetime,
  val model: LocalChangesWindowModel,
) {
  private val disposable = lifetime.createNestedDisposable()
  /**
   * Requests landing within 300 ms are merged, and the queue is tied to the lifetime's disposable,
   * so it stops when the lifetime ends.
   */
  private val queue = MergingUpdateQueue("BackendLocalChangesWindowHandler", 300, true, null, disposable)
  val groupingSupport = ChangesGroupingSupport(session.project, this, false)
  /**
   * Only ever incremented, so each freshly built node gets an id no earlier rebuild has handed
   * out.
   */
  private var lastNodeId = 0
  private var idToDataMap: Map<Int, ChangesBrowserNode<*>> = emptyMap()
  private var roots: List<Node> = emptyList()

  init {
    // Ids that are unknown, belong to helper nodes (left out of idToDataMap) or point at
    // non-Change nodes such as groups are ignored.
    model.showDiff.set { nodeId ->
      val node = idToDataMap[nodeId] ?: return@set
      val change = node.userObject as? Change ?: return@set
      ShowDiffAction.showDiffForChange(session.project, listOf(change))
    }
    groupingSupport.setGroupingKeysOrSkip(ChangesTree.DEFAULT_GROUPING_KEYS.toSet())
    // This rebuilds the tree but does not refresh the title.
    groupingSupport.addPropertyChangeListener {
      rebuildTree()
    }
    ChangeListManager.getInstance(session.project).addChangeListListener(object : ChangeListAdapter() {
      override fun changeListsChanged() {
        scheduleUpdate()
      }
    }, disposable)

    rebuildTree()
    updateTitle()
  }

  fun getNodeById(id: Int): ChangesBrowserNode<*>? = idToDataMap[id]

  private fun scheduleUpdate() {
    // Every update uses the same identity, so a burst of change list events collapses into one
    // rebuild and title refresh.
    queue.queue(Update.create("BackendLocalChangesWindowHandler") {
      rebuildTree()
      updateTitle()
    })
  }

  private fun updateTitle() {
    val content = ChangesViewContentManager.getInstance(session.project).findContent(ChangesViewContentManager.LOCAL_CHANGES)
    model.title.set(content?.displayName ?: VcsBundle.message("tab.title.commit"))
  }

  /**
   * Runs under the session's client id so the work done here is attributed to that client.
   */
  private fun rebuildTree(): Unit = ClientId.withClientId(session.clientId) {
    val changeListManager = ChangeListManagerImpl.getInstanceImpl(session.project)
    val treeModel = TreeModelBuilder(session.project, groupingSupport.grouping)
      .setChangeLists(changeListManager.changeLists, false, null)
      .setLocallyDeletedPaths(changeListManager.deletedFiles)
      .setModifiedWithoutEditing(changeListManager.modifiedWithoutEditing)
      .setSwitchedFiles(changeListManager.switchedFilesMap).setSwitchedRoots(changeListManager.switchedRoots)
      .setLockedFolders(changeListManager.lockedFolders).setLogicallyLockedFiles(changeListManager.logicallyLockedFolders)
      .setUnversioned(changeListManager.unversionedFilesPaths)
      .build()

    val newRoots = mutableListOf<Node>()
    val treeNodeToNode = mutableMapOf<TreeNode, Node>()
    val idToNodeMap = mutableMapOf<Int, Node>()

    val modelPresentationRenderer = NodeModelRenderer(session.project)
    // Pre-order traversal visits each parent before its children, so the parent's Node is already
    // in treeNodeToNode when a child looks it up.
    for (treeNode in TreeUtil.treeNodeTraverser(treeModel.root as DefaultMutableTreeNode).preOrderDfsTraversal()) {
      // The invisible root is skipped, so its direct children find no parent entry and become
      // top-level roots.
      if (treeNode as ChangesBrowserNode<*> == treeModel.root) continue

      // For example, with lastNodeId at 10 and three visible nodes, they get ids 11, 12 and 13 in
      // traversal order.
      val nodeId = ++lastNodeId
      val newNode = Node(nodeId, treeNode.toPresentationModel(modelPresentationRenderer))
      treeNodeToNode[treeNode] = newNode
      idToNodeMap[nodeId] = newNode

      val parent = treeNodeToNode[treeNode.parent]
      if (parent != null) {
        parent.children.add(newNode)
      }
      else {
        newRoots += newNode
      }
    }
    // Both helpers receive the previous and new roots before ids are read back from the new nodes.
    tryReuseOldIds(roots, newRoots)
    tryReuseOldLeafNodes(roots, newRoots)
    roots = newRoots

    // helper nodes are sent to the client but cannot be looked up by id
    val newIdToDataMap = mutableMapOf<Int, ChangesBrowserNode<*>>().apply {
      for ((treeNode, newNode) in treeNodeToNode) {
        if (newNode.presentation.isHelperNode) continue
        val prev = put(newNode.nodeId, treeNode as ChangesBrowserNode<*>)
        // Each id must map to exactly one backend node.
        assert(prev == null) {
          "Node already exists, newNode: $newNode, prev: $prev"
        }
      }
    }
    idToDataMap = newIdToDataMap

    val currentIds = treeNodeToNode.values.mapTo(mutableSetOf()) { it.nodeId }
    val previousNodeIds = model.tree.nodes.keys
    // For example, previous ids {11, 12} and current ids {12, 13} remove 11 and create 13. Id 12
    // is not resent, so its stored children and presentation stay as first sent.
    val nodeIdsToCreate = currentIds - previousNodeIds
    val nodeIdsToRemove = previousNodeIds - currentIds
    for (nodeId in nodeIdsToRemove) {
      model.tree.nodes.remove(nodeId)
    }
    for (nodeId in nodeIdsToCreate) {
      val node = idToNodeMap[nodeId]!!
      model.tree.nodes[node.nodeId] = RdLocalChangesItem(
        node.children.map { it.nodeId },
        node.presentation.text,
        node.presentation.icon,
        node.presentation.isHelperNode,
        node.presentation.backgroundColor
      )
    }
    // Roots are set last, after every id they list has an entry in the node map.
    model.tree.roots.set(newRoots.map { it.nodeId })
  }
}
