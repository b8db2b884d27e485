// Stand-in for the host platform's SimpleNode: a tree node that knows its project and parent, makes its
// children and describes itself through PresentationData.
package com.intellij.ui.treeStructure

import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.project.Project

abstract class SimpleNode(project: Project?, parent: SimpleNode?) {
  private val myProject: Project? = project
  val parent: SimpleNode? = parent

  /** The node's project; a node without one may not ask for it. */
  val project: Project get() = myProject ?: error("node without a project: $this")

  private var presentationData = PresentationData()
  val presentation: PresentationData get() = presentationData

  abstract fun getChildren(): Array<SimpleNode>

  @get:JvmName("childrenValue")
  val children: Array<SimpleNode> get() = getChildren()

  /** Recomputes the presentation. */
  fun update() {
    presentationData = PresentationData().also { update(it) }
  }

  open fun update(presentation: PresentationData) {}

  open fun getName(): String = PresentationData().also { update(it) }.text

  override fun toString(): String = getName()
}
