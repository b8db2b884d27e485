// Stand-in for the host platform's FilteringTreeStructure: a copy of another structure that keeps the
// elements the filter accepts (and the ones leading to them), each wrapped in a FilteringNode.
package com.intellij.ui.treeStructure.filtered

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.util.treeView.AbstractTreeStructure
import com.intellij.ui.speedSearch.ElementFilter
import com.intellij.ui.treeStructure.SimpleNode
import java.util.IdentityHashMap

open class FilteringTreeStructure(private val filter: ElementFilter<*>, private val base: AbstractTreeStructure) : AbstractTreeStructure() {
  /** A node of the filtered copy; [delegate] is the element of the base structure. */
  inner class FilteringNode(parent: SimpleNode?, val delegate: Any) : SimpleNode(null, parent) {
    internal var allChildren: List<FilteringNode> = emptyList()
    internal var visibleChildren: List<FilteringNode> = emptyList()

    override fun getChildren(): Array<SimpleNode> = visibleChildren.toTypedArray()

    override fun update(presentation: PresentationData) {
      (delegate as? SimpleNode)?.update(presentation) ?: presentation.addText(delegate.toString(), com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES)
    }
  }

  private val root = FilteringNode(null, base.getRootElement())
  private var visible = IdentityHashMap<Any, FilteringNode>()

  /** Reads the base structure again, from the root down. */
  @Synchronized fun rebuild() {
    fun build(node: FilteringNode) {
      node.allChildren = base.getChildElements(node.delegate).map { FilteringNode(node, it) }
      node.allChildren.forEach(::build)
    }
    build(root)
  }

  /** Applies the filter again to what the last [rebuild] read. */
  @Synchronized fun refilter() {
    @Suppress("UNCHECKED_CAST") val f = filter as ElementFilter<Any>
    val shown = IdentityHashMap<Any, FilteringNode>()
    fun apply(node: FilteringNode): Boolean {
      node.visibleChildren = node.allChildren.filter(::apply)
      val keep = node === root || node.visibleChildren.isNotEmpty() || f.shouldBeShowing(node.delegate)
      if (keep) shown[node.delegate] = node
      return keep
    }
    apply(root)
    visible = shown
  }

  /** The shown node that wraps [element], or null when it is filtered out or not read yet. */
  @Synchronized fun getVisibleNodeFor(element: Any?): FilteringNode? = element?.let { visible[it] }

  override fun getRootElement(): Any = root
  @Synchronized override fun getChildElements(element: Any): Array<Any> =
    (element as FilteringNode).visibleChildren.map { it as Any }.toTypedArray()
  override fun getParentElement(element: Any): Any? = (element as FilteringNode).parent
}
