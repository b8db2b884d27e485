// Stand-in for the host platform's project-view tree node: a value with a parent node.
package com.intellij.ide.util.treeView

abstract class AbstractTreeNode<T>(val value: T) {
  var parent: AbstractTreeNode<*>? = null
}
