/*
 * Represents one module in the package checker tree, with one DependencyNode child per dependency
 * coordinate. The children live in a StateFlow map keyed by humanReadableCoordinates. update swaps
 * in a new module model and rebuilds that map, reusing nodes whose coordinates persist.
 * getChildren and the lookup by coordinates read whatever map is current, and the presentation and
 * data lookups read the current moduleModel.
 */
package com.intellij.packageChecker.toolwindow.tree.nodes

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.SimpleNode
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.coroutines.CoroutineContext

internal class ModuleNode(
    project: Project,
    parentNode: RootNode,
    moduleModel: ModuleModel,
    parentCoroutineContext: CoroutineContext,
) : SimpleNode(project, parentNode), CoroutineScope, DataProvider {

    var moduleModel: ModuleModel = moduleModel

    override val coroutineContext = parentCoroutineContext + CoroutineName("PackageChecker.Toolwindow.ModuleNode")

    /**
     * This must stay below coroutineContext, because each DependencyNode receives that value
     * during construction. Dependencies that share coordinates collapse to one node, and the last
     * one wins.
     */
    internal val dependenciesFlow = MutableStateFlow(
        moduleModel.dependencies.associate { dependency ->
            dependency.pkg.humanReadableCoordinates to DependencyNode(project, this, dependency, coroutineContext)
        }
    )

    /**
     * Replaces the module model, reusing (and refreshing) existing dependency nodes
     * with matching coordinates and creating nodes for new ones.
     */
    fun update(moduleModel: ModuleModel) {
        this.moduleModel = moduleModel

        val newNodes = moduleModel.dependencies.associate { dependency ->
            val key = dependency.pkg.humanReadableCoordinates
            // Nodes whose coordinates are absent from the new model are dropped. For example, old
            // keys {a, b} and new keys {b, c} keep b's node and refresh it, create a node for c,
            // and discard a's node.
            key to (dependenciesFlow.value[key]?.also { it.updateState(project) }
                    ?: DependencyNode(project, this, dependency, coroutineContext))
        }

        // The new map is published at once, so getChildren() returns the new dependencies when
        // this call returns.
        dependenciesFlow.value = newNodes
    }

    override fun update(presentation: PresentationData) {
        presentation.addText(moduleModel.id, SimpleTextAttributes.REGULAR_ATTRIBUTES)
        presentation.setIcon(AllIcons.Nodes.Module)
    }

    override fun getChildren(): Array<SimpleNode> {
        return dependenciesFlow.value.values.toTypedArray()
    }

    /**
     * Refreshes every current dependency node, and RootNode calls it when vulnerability data
     * changes.
     */
    fun updateState() {
        dependenciesFlow.value.values.forEach { dependencyNode ->
            dependencyNode.updateState(project)
        }
    }

    override fun getData(dataId: String): Any? {
        return moduleModel.dataContext.getData(dataId)
    }

    fun getDependencyNodeByCoordinates(coordinates: String) = dependenciesFlow.value[coordinates]
}
