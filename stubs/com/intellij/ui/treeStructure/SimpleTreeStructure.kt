// Stand-in for the host platform's SimpleTreeStructure: a tree structure over SimpleNodes.
package com.intellij.ui.treeStructure

import com.intellij.ide.util.treeView.AbstractTreeStructure

abstract class SimpleTreeStructure : AbstractTreeStructure() {
  override fun getChildElements(element: Any): Array<Any> = (element as SimpleNode).getChildren().map { it as Any }.toTypedArray()
  override fun getParentElement(element: Any): Any? = (element as SimpleNode).parent

  class Impl(private val root: SimpleNode) : SimpleTreeStructure() {
    override fun getRootElement(): Any = root
  }
}
