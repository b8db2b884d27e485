// Stand-in for the host platform's tree helpers: a pre-order walk over Swing tree nodes.
package com.intellij.util.ui.tree

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

object TreeUtil {
  class Traverser(private val root: DefaultMutableTreeNode) {
    fun preOrderDfsTraversal(): List<TreeNode> = root.preorderEnumeration().toList()
  }

  @JvmStatic fun treeNodeTraverser(root: DefaultMutableTreeNode) = Traverser(root)
}
