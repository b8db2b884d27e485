/*
 * Builds the dependency tree model as a FilteringTreeStructure that applies a ShowSafeFilter over
 * a SimpleTreeStructure rooted at a RootNode. createTreeStructure derives one coroutine context
 * from the caller's context and hands that same context to both the RootNode and the structure. It
 * then calls init, which passes the module-set flow to the root node's start method. Lookups of
 * dependency nodes by module id and coordinates go straight to the root node.
 */
package com.intellij.packageChecker.toolwindow.tree

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.toolwindow.tree.filter.ShowSafeFilter
import com.intellij.packageChecker.toolwindow.tree.nodes.DependencyNode
import com.intellij.packageChecker.toolwindow.tree.nodes.RootNode
import com.intellij.ui.treeStructure.SimpleTreeStructure
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow

@ObsoleteCoroutinesApi
class VulnerableDependenciesTreeStructure private constructor(
  showSafeFilter: ShowSafeFilter,
  context: CoroutineContext,
  private val rootNode: RootNode,
  private val modulesFlow: Flow<Set<ModuleModel>>
) : FilteringTreeStructure(showSafeFilter, SimpleTreeStructure.Impl(rootNode)),
    CoroutineScope {

  /**
   * The scope uses the same derived context that RootNode receives, so cancelling the caller's job
   * reaches both of them.
   */
  override val coroutineContext: CoroutineContext = context

  /**
   * createTreeStructure calls this once, after construction, so the root node gets the flow only
   * when the structure wrapping it exists.
   */
  internal fun init() = rootNode.start(modulesFlow)

  /**
   * Returns whatever the root node finds for the given module id and coordinates, or null if it
   * finds nothing.
   */
  fun getDependencyNodeByCoordinates(moduleId: String, coordinates: String): DependencyNode? =
    rootNode.getDependencyNodeByCoordinates(moduleId, coordinates)

  companion object {
    fun createTreeStructure(
      modulesFlow: Flow<Set<ModuleModel>>,
      showSafeFilter: ShowSafeFilter,
      updateTree: SendChannel<Unit>,
      project: Project,
      context: CoroutineContext
    ): VulnerableDependenciesTreeStructure {
      // SupervisorJob lets one node's coroutine fail without cancelling its siblings or the
      // caller's context, and as a child of the caller's job it is cancelled with it; the name
      // only labels coroutines for debugging.
      val coroutineContext =
        context + SupervisorJob(context[Job]) + CoroutineName(VulnerableDependenciesTreeStructure::class.java.name)
      // The root node is built before the structure because SimpleTreeStructure.Impl needs it in
      // the superclass constructor call.
      val rootNode = RootNode(updateTree, project, coroutineContext)
      return VulnerableDependenciesTreeStructure(showSafeFilter, coroutineContext, rootNode, modulesFlow).apply {
        init()
      }
    }
  }
}
