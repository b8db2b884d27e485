// Stand-in for the host platform's TreeExpander: expands or collapses a whole tree.
package com.intellij.ide

interface TreeExpander {
  fun expandAll()
  fun collapseAll()
  fun canExpand(): Boolean = true
  fun canCollapse(): Boolean = true
}
