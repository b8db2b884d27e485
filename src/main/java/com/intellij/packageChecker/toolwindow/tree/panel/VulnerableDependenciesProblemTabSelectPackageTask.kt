/*
 * Selects one package of one module in the vulnerable-dependencies tree from a background task,
 * once the tab is ready. It first polls, with cancellable sleeps, until the tab reports its
 * elements created and its tree panel exists. Then it looks up the dependency node by module id
 * and package coordinates, and polls again for that node's visible counterpart. The selection
 * itself is posted with invokeLater. If either node never appears, the task ends without selecting
 * anything.
 */
package com.intellij.packageChecker.toolwindow.tree.panel

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.toolwindow.tree.DependencyTreePanel
import com.intellij.util.progress.CancellationUtil

import org.jetbrains.security.package_.Package

internal class VulnerableDependenciesProblemTabSelectPackageTask(
    title: String, private val tab: VulnerableDependenciesProblemTab,
    private val moduleToSelect: ModuleModel,
    private val packageToSelect: Package, project: Project,
) : Task.Backgroundable(project, title, false) {
    override fun run(indicator: ProgressIndicator) {
        var waitForElementsCreatedCount = 0
        // Each wait loop allows at most 5 sleeps of 100 ms, about half a second, before breaking
        // out. The code below then runs regardless.
        while (!tab.elementsCreated || treePanelOrNull() == null) {
            if (waitForElementsCreatedCount >= 5) break
            waitForElementsCreatedCount++
            CancellationUtil.sleepCancellable(100)
            logger.debug("waiting for elementsCreated, attempt: ", waitForElementsCreatedCount)
        }
        // A null here covers both a panel that is still uninitialized after the wait and a
        // coordinates lookup that found nothing.
        val dependencyNode = treePanelOrNull()?.getDependencyNodeByCoordinates(
            moduleToSelect.id,
            packageToSelect.humanReadableCoordinates
        )

        if (dependencyNode == null) {
            logger.debug(
                "cannot find dependencyNode, module id: ",
                moduleToSelect.id,
                ", package coordinates: ",
                packageToSelect.humanReadableCoordinates
            )
            return
        }

        // treePanel is read directly here because a non-null dependencyNode means it was
        // initialized above.
        var visibleNode = tab.treePanel.getVisibleNodeFor(dependencyNode)
        var waitForVisibleNodeCount = 0
        while (visibleNode == null) {
            if (waitForVisibleNodeCount >= 5) break
            waitForVisibleNodeCount++
            CancellationUtil.sleepCancellable(100)
            visibleNode = tab.treePanel.getVisibleNodeFor(dependencyNode)
            logger.debug("waiting for a visible node, attempt: ", waitForVisibleNodeCount)
        }

        // After five failed retries nothing is selected. Otherwise selection is queued to the UI
        // thread rather than run on this background thread.
        if (visibleNode != null) {
            ApplicationManager.getApplication().invokeLater {
                tab.treePanel.selectTreeNode(visibleNode, dependencyNode)
            }
        }
    }

    // treePanel is lateinit on the tab; reading it before initialization throws
    private fun treePanelOrNull(): DependencyTreePanel? =
        try {
            tab.treePanel
        } catch (e: UninitializedPropertyAccessException) {
            null
        }
}
