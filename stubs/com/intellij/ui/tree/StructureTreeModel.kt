// Stand-in for the host platform's StructureTreeModel: a Swing tree model read from a tree structure.
// Rows keep their selection over a rebuild, found again by the names along their path.
// Each row is a DefaultMutableTreeNode whose user object is the structure's element.
package com.intellij.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.openapi.Disposable
import com.intellij.ui.treeStructure.SimpleNode
import java.util.concurrent.CompletableFuture
import java.util.Collections
import java.util.WeakHashMap
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

open class StructureTreeModel<T : AbstractTreeStructure>(val treeStructure: T, parent: Disposable) :
  DefaultTreeModel(DefaultMutableTreeNode(treeStructure.getRootElement())) {

  /** The trees that show this model: an invalidate keeps their selection, as the platform's model does. */
  internal val trees: MutableSet<JTree> = Collections.newSetFromMap(WeakHashMap())

  init {
    reload()
  }

  /** Reads the whole structure again into the model, on the Swing thread. */
  fun invalidateAsync(): CompletableFuture<*> {
    val done = CompletableFuture<Any?>()
    val work = Runnable { invalidate(); done.complete(null) }
    if (SwingUtilities.isEventDispatchThread()) work.run() else SwingUtilities.invokeLater(work)
    return done
  }

  fun invalidate() {
    val rootElement = treeStructure.getRootElement()
    val newRoot = DefaultMutableTreeNode(rootElement)
    fun fill(node: DefaultMutableTreeNode) {
      (node.userObject as? SimpleNode)?.update()
      treeStructure.getChildElements(node.userObject).forEach { child ->
        fill(DefaultMutableTreeNode(child).also { node.add(it) })
      }
    }
    fill(newRoot)
    // A selected row is found again by the names along its path.
    val selections = trees.associateWith { tree -> tree.selectionPaths.orEmpty().map { path -> path.path.drop(1).map { it.toString() } } }
    setRoot(newRoot)
    for ((tree, paths) in selections) {
      tree.selectionPaths = paths.mapNotNull { names ->
        names.fold(newRoot as DefaultMutableTreeNode?) { node, name -> node?.children()?.asSequence()?.firstOrNull { it.toString() == name } as DefaultMutableTreeNode? }
      }.map { TreePath(it.path) }.toTypedArray()
    }
  }
}
