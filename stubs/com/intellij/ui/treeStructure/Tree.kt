// Stand-in for the host platform's trees: Tree (a JTree that draws node presentations) and SimpleTree
// (a Tree of SimpleNodes kept in DefaultMutableTreeNode rows).
package com.intellij.ui.treeStructure

import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.TreeModel
import javax.swing.tree.TreePath

open class Tree(model: TreeModel) : JTree(model) {
  fun interface NodeFilter<T> {
    fun accept(node: T): Boolean
  }

  init {
    ((model as? com.intellij.ui.tree.AsyncTreeModel)?.model ?: model).let { (it as? com.intellij.ui.tree.StructureTreeModel<*>)?.trees?.add(this) }
    cellRenderer = object : DefaultTreeCellRenderer() {
      override fun getTreeCellRendererComponent(tree: JTree, value: Any?, sel: Boolean, expanded: Boolean,
                                                leaf: Boolean, row: Int, hasFocus: Boolean): Component {
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus)
        val node = (value as? DefaultMutableTreeNode)?.userObject as? SimpleNode
        if (node != null) {
          text = node.presentation.text
          icon = node.presentation.getIcon()
        }
        return this
      }
    }
  }

  /** The text of a row: the presentation of its node. */
  override fun convertValueToText(value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean): String {
    val node = (value as? DefaultMutableTreeNode)?.userObject as? SimpleNode ?: return super.convertValueToText(value, selected, expanded, leaf, row, hasFocus)
    return node.presentation.text
  }

  /** The selected rows of [nodeType] that [filter] accepts. */
  fun <T> getSelectedNodes(nodeType: Class<T>, filter: NodeFilter<in T>?): Array<T> {
    val nodes = selectionPaths.orEmpty().map { it.lastPathComponent }
      .filter { nodeType.isInstance(it) }.map { nodeType.cast(it) }
      .filter { filter == null || filter.accept(it) }
    @Suppress("UNCHECKED_CAST")
    val result = java.lang.reflect.Array.newInstance(nodeType, nodes.size) as Array<T>
    nodes.forEachIndexed { i, node -> result[i] = node }
    return result
  }

}

open class SimpleTree(model: TreeModel) : Tree(model) {
  /** The node of the lead selected row. */
  val selectedNode: SimpleNode?
    get() = (selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? SimpleNode

  /** The path to the row that shows [node], or null when no row does. */
  fun getPathFor(node: SimpleNode): TreePath? {
    val root = model.root as? DefaultMutableTreeNode ?: return null
    val row = root.depthFirstEnumeration().asSequence().filterIsInstance<DefaultMutableTreeNode>().find { it.userObject === node } ?: return null
    return TreePath(row.path)
  }
}
