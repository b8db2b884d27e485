// Stand-in for the host platform's AbstractTreeStructure: root, children and parent of tree elements.
package com.intellij.ide.util.treeView

abstract class AbstractTreeStructure {
  abstract fun getRootElement(): Any
  abstract fun getChildElements(element: Any): Array<Any>
  abstract fun getParentElement(element: Any): Any?
  open fun commit() {}
  open fun hasSomethingToCommit(): Boolean = false
}
