// Stand-in for the host platform's DefaultTreeExpander: expands or collapses every row of a JTree.
package com.intellij.ide

import javax.swing.JTree

open class DefaultTreeExpander(private val tree: JTree) : TreeExpander {
  override fun expandAll() {
    var row = 0
    while (row < tree.rowCount) tree.expandRow(row++)
  }

  override fun collapseAll() {
    for (row in tree.rowCount - 1 downTo 0) tree.collapseRow(row)
  }
}
