/*
 * Shows a project's dependencies as a tree inside a tool window panel and keeps that tree in step
 * with update requests. Requests arrive on a channel and are debounced. The tree structure is then
 * rebuilt and refiltered on a background dispatcher, and the async tree model is invalidated on
 * the UI thread. Selecting a dependency node publishes its module and package through
 * selectedPackage, and selecting a module node clears it. The panel also answers data-context
 * queries for actions, and all of its coroutines run under one job that dispose cancels.
 */
package com.intellij.packageChecker.toolwindow.tree

import com.intellij.ide.DefaultTreeExpander
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.actions.PKGS_LIST
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.toolwindow.ModuleWithPackage
import com.intellij.packageChecker.toolwindow.ProjectDependencyView
import com.intellij.packageChecker.toolwindow.controller.PackageCheckerViewService
import com.intellij.packageChecker.toolwindow.tree.filter.ShowSafeFilter
import com.intellij.packageChecker.toolwindow.tree.nodes.DependencyNode
import com.intellij.packageChecker.toolwindow.tree.nodes.ModuleNode
import com.intellij.packageChecker.toolwindow.tree.nodes.RootNode
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.PopupHandler
import com.intellij.ui.tree.AsyncTreeModel
import com.intellij.ui.tree.StructureTreeModel
import com.intellij.ui.treeStructure.SimpleNode
import com.intellij.ui.treeStructure.SimpleTree
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure
import com.intellij.ui.treeStructure.filtered.FilteringTreeStructure.FilteringNode
import com.intellij.util.EditSourceOnDoubleClickHandler
import com.intellij.util.EditSourceOnEnterKeyHandler
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.JBUI
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Key under which getData returns this panel itself, so callers holding only a data context can
 * reach the view.
 */
val DEPENDENCY_VIEW_HOLDER = DataKey.create<ProjectDependencyView>("VulnerabilityScanner.ProjectDependencyView")

class DependencyTreePanel(
    val project: Project,
    private val treeStructure: VulnerableDependenciesTreeStructure,
    override val showSafeFilter: ShowSafeFilter,
    private val updateTreeChannel: Channel<Unit>,
    private val updatePreviewPanel: SendChannel<in Unit>,
) : SimpleToolWindowPanel(false), Disposable, ProjectDependencyView, CoroutineScope {
    private val logger = Logger.getInstance(javaClass)
    // A SupervisorJob keeps one failing child coroutine from cancelling the others. Cancelling it
    // in dispose stops both the update flow and any pending selection coroutines.
    private val job = SupervisorJob() + CoroutineName("PackageChecker.DependencyTreePanel")
    override val coroutineContext: CoroutineContext = job
    // Starts as null. It holds the module and package of the last selected dependency node, and
    // becomes null again when a module node is selected.
    override val selectedPackage = MutableStateFlow<ModuleWithPackage?>(null)

    // The model is disposed together with this panel. Wrapping it in AsyncTreeModel lets nodes be
    // computed off the UI thread.
    private val treeModel = StructureTreeModel<FilteringTreeStructure>(treeStructure, this)
    private val tree = SimpleTree(AsyncTreeModel(treeModel, this))
    private val treeExpander = DefaultTreeExpander(tree)
    @NlsSafe
    private val popupGroupId = PackageCheckerBundle.message("dependency.tree.popup.groupid")

    init {
        Disposer.register(PackageCheckerDisposable.getInstance(project), this)
        tree.isRootVisible = false
        tree.rowHeight = JBUI.scale(24)
        EditSourceOnDoubleClickHandler.install(tree)
        EditSourceOnEnterKeyHandler.install(tree)
        // Lets renderers draw animated icons in tree rows.
        tree.putClientProperty(AnimatedIcon.ANIMATION_IN_RENDERER_ALLOWED, true)

        // Rebuild the structure in the background, then refresh the model on the EDT
        updateTreeChannel.receiveAsFlow()
            .debounce(100)
            .onEach {
                ApplicationManager.getApplication().assertIsNonDispatchThread()
                // The order matters: refilter works on the freshly rebuilt nodes. Because of the
                // 100 ms debounce, a burst of requests sent within that window produces a single
                // rebuild.
                treeStructure.rebuild()
                treeStructure.refilter()
            }
            .flowOn(Dispatchers.Default)
            .onEach {
                ThreadingAssertions.assertEventDispatchThread()
                // Makes the model reload everything from the rebuilt structure.
                treeModel.invalidateAsync()

                // With no selection, the preview panel gets no selection event from the tree, so
                // it is told directly to refresh against the rebuilt data when it shows a package.
                if (tree.selectedNode == null && selectedPackage.value != null) {
                    updatePreviewPanel.send(Unit)
                }
            }
            .flowOn(Dispatchers.Main)
            .catch { logger.info(it) }
            .launchIn(this)

        // Tree rows are FilteringNode wrappers, so the real node is read from delegate. Selecting
        // any other node type leaves selectedPackage unchanged.
        tree.addTreeSelectionListener {
            val selectedNode = tree.selectedNode
            val delegate = (selectedNode as? FilteringNode)?.delegate
            if (delegate is DependencyNode) {
                // The scope has no dispatcher of its own, so this coroutine runs on
                // Dispatchers.Default. That keeps the walk up the parents in findModule off the UI
                // thread.
                launch {
                    val selectedDependency = delegate.dependency.pkg
                    val selectedModule = findModule(delegate)

                    // If the emit reports failure, a warning is logged with the package
                    // coordinates.
                    if (!selectedPackage.tryEmit(ModuleWithPackage(selectedModule, selectedDependency))) {
                        logger.warn(getFailedToEmitMessage(selectedDependency.humanReadableCoordinates))
                    }
                }
            } else if (delegate is ModuleNode) {
                selectedPackage.tryEmit(null)
            }
        }

        Disposer.register(PackageCheckerViewService.getInstance(project), this)
        component?.add(tree)
        PopupHandler.installPopupMenu(tree, popupGroupId, "ToolwindowContent")

        // Sends the first request so the tree is populated as soon as the panel is created.
        vulnerabilityUpdate()
    }

    @NlsSafe
    private fun getFailedToEmitMessage(packageCoordinates: String) =
        PackageCheckerBundle.message("dependency.tree.failed.to.emit.message", packageCoordinates)

    // Walks up the parents until it reaches a ModuleNode. For example, a dependency under a
    // dependency under a module recurses twice and returns that module's model. Reaching a
    // RootNode, or a node with no parent, gives null.
    private fun findModule(node: SimpleNode): ModuleModel? = when (val parent = node.parent ?: return null) {
        is RootNode -> null
        is ModuleNode -> parent.moduleModel
        else -> findModule(parent)
    }

    override fun dispose() {
        job.cancel()
    }

    override fun getData(dataId: String): Any? = when {
        DEPENDENCY_VIEW_HOLDER.`is`(dataId) -> this
        PlatformDataKeys.TREE_EXPANDER.`is`(dataId) -> treeExpander
        CommonDataKeys.PROJECT.`is`(dataId) -> project
        // Returns the selected nodes that pass DependencyTreePanelDependencyNodeFilter, each
        // mapped through DependencyTreePanelNodePackage.
        PKGS_LIST.`is`(dataId) -> tree.getSelectedNodes(DefaultMutableTreeNode::class.java, DependencyTreePanelDependencyNodeFilter)
            .asSequence().map(DependencyTreePanelNodePackage).toList()
        PlatformCoreDataKeys.BGT_DATA_PROVIDER.`is`(dataId) -> {
            // The selection is captured here on the calling thread. The background provider then
            // works from this snapshot and does not read the tree later.
            val selected = tree.selectedNode
            DataProvider { getSlowData(it, selected) }
        }
        else -> super.getData(dataId)
    }

    // Uses the data provider of the selected node's delegate when it is one. Otherwise it falls
    // back to the panel's default lookup.
    private fun getSlowData(dataId: String, selected: SimpleNode?): Any? = ((selected as? FilteringNode)?.delegate as? DataProvider)?.getData(dataId)
        ?: super.getData(dataId)

    override fun vulnerabilityUpdate() {
        // The send can suspend, so it runs in a coroutine and callers are never blocked. Repeated
        // calls are merged by the debounce in init.
        launch { updateTreeChannel.send(Unit) }
    }

    // Maps a structure node to the wrapper shown in the tree, which is what selectTreeNode needs.
    fun getVisibleNodeFor(dependencyNode: DependencyNode?): FilteringNode? {
        return treeModel.treeStructure.getVisibleNodeFor(dependencyNode)
    }

    fun selectTreeNode(visibleNode: FilteringNode, dependencyNode: DependencyNode): Boolean {
        val treePath = tree.getPathFor(visibleNode)
        // When this changes the selection, the selection listener in init runs and updates
        // selectedPackage.
        tree.selectionPath = treePath
        // If the path does not resolve to a displayed row, nothing is scrolled and the method
        // returns false after a debug log.
        val selectedRow = tree.selectionRows?.firstOrNull() ?: run {
            logger.debug("cannot find selected row, coordinates: ", dependencyNode.dependency.pkg.humanReadableCoordinates, ", treePath: ", treePath)
            return false
        }
        tree.scrollRowToVisible(selectedRow)
        return true
    }

    fun getDependencyNodeByCoordinates(moduleId: String, coordinates: String): DependencyNode? {
        // Looks the node up in the structure by module id and coordinates. The result can be
        // passed to getVisibleNodeFor and then selectTreeNode.
        return treeStructure.getDependencyNodeByCoordinates(moduleId, coordinates)
    }
}
