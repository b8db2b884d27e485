/*
 * Function object that steps from a project tree node to its parent, yielding null at the top.
 */
package com.intellij.cwm.plugin.following

import com.intellij.ide.util.treeView.AbstractTreeNode

internal object BackendProjectViewSyncParentStep : (AbstractTreeNode<*>) -> AbstractTreeNode<*>? {
  override fun invoke(node: AbstractTreeNode<*>): AbstractTreeNode<*>? = node.parent
}
