package com.intellij.packageChecker.toolwindow.tree

import com.intellij.packageChecker.toolwindow.tree.nodes.DependencyNode
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure
import javax.swing.tree.DefaultMutableTreeNode
import org.jetbrains.security.package_.Package

/** The package of a row that shows a dependency (rows are kept by DependencyTreePanelDependencyNodeFilter). */
internal object DependencyTreePanelNodePackage : (DefaultMutableTreeNode) -> Package {
  override fun invoke(node: DefaultMutableTreeNode): Package =
    ((node.userObject as FilteringTreeStructure.FilteringNode).delegate as DependencyNode).dependency.pkg
}
