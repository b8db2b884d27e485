/*
 * A tree node filter that accepts only the rows showing a dependency.
 */
package com.intellij.packageChecker.toolwindow.tree

import com.intellij.packageChecker.toolwindow.tree.nodes.DependencyNode
import com.intellij.ui.treeStructure.Tree
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure
import javax.swing.tree.DefaultMutableTreeNode

/** Keeps the selected rows that show a dependency. */
internal object DependencyTreePanelDependencyNodeFilter : Tree.NodeFilter<DefaultMutableTreeNode> {
  /**
   * A row is rejected when its user object is not a FilteringNode or when its delegate is another
   * kind of node.
   */
  override fun accept(node: DefaultMutableTreeNode): Boolean =
    (node.userObject as? FilteringTreeStructure.FilteringNode)?.delegate is DependencyNode
}
