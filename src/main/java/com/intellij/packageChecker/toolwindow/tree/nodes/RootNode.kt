/*
 * Root of the package checker tree, holding one ModuleNode per module id in a StateFlow map. start
 * collects module sets and rebuilds the map. The init block listens for vulnerability changes and
 * refreshes the dependencies of every module. Both then send a signal on updateTree so the tree
 * can be rebuilt. Lookups by module id and coordinates read the current map.
 */
package com.intellij.packageChecker.toolwindow.tree.nodes

import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.ui.treeStructure.SimpleNode
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlin.coroutines.CoroutineContext

internal class RootNode(
    internal val updateTree: SendChannel<Unit>,
    project: Project,
    parentCoroutineContext: CoroutineContext,
) : SimpleNode(project, null), CoroutineScope, DataProvider {

    override val coroutineContext = parentCoroutineContext + CoroutineName("PackageChecker.Toolwindow.RootNode")

    override fun getChildren(): Array<SimpleNode> {
        return nodesByModule.value.values.toTypedArray()
    }

    override fun getData(dataId: String): Any? {
        return null
    }
    internal val nodesByModule = MutableStateFlow(mapOf<String, ModuleNode>())

    fun start(updateModulesFlow: Flow<Set<ModuleModel>>) {
        // Modules with no dependencies get no node. For example, with module A holding two
        // dependencies and module B holding none, the map holds only A. Any exception from the
        // flow or from this body stops the collector silently.
        updateModulesFlow.onEach { newValue : Set<ModuleModel> ->
            nodesByModule.update { currentNodes ->
                newValue.asSequence().filter { (it.dependencies.isNotEmpty()) }
                    .associate {
                        // Existing node is updated in place, otherwise a new node is created
                        it.id to (currentNodes[it.id]?.apply {
                            this.update(it)
                        } ?: ModuleNode(project, this, it, coroutineContext))
                    }
            }
            // The signal is sent after the map is replaced, so a rebuild sees the new children.
            // send suspends until the channel accepts it.
            updateTree.send(Unit)
            update()
        }.catch { }.launchIn(this)
    }

    /**
     * Placed after the property initialisers so that coroutineContext and nodesByModule exist
     * before collecting starts.
     */
    init {
        PackageChecker.getInstance(project).vulnerabilitiesFlow.onEach {
            nodesByModule.value.values.forEach(ModuleNode::updateState)
            updateTree.send(Unit)
        }.launchIn(this)
    }

    fun getDependencyNodeByCoordinates(moduleId: String, coordinates: String) =
        nodesByModule.value[moduleId]?.getDependencyNodeByCoordinates(coordinates)
}
