// Stand-in for the host platform's StructureTreeModel: a Swing tree model read from a tree structure.
// Each row is a DefaultMutableTreeNode whose user object is the structure's element.
package com.intellij.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.openapi.Disposable
import com.intellij.ui.treeStructure.SimpleNode
import java.util.concurrent.CompletableFuture
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

open class StructureTreeModel<T : AbstractTreeStructure>(val treeStructure: T, parent: Disposable) :
  DefaultTreeModel(DefaultMutableTreeNode(treeStructure.getRootElement())) {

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
    setRoot(newRoot)
  }
}
