/*
 * Defines a tree node for one dependency. The node asks PackageChecker for the package's status
 * and keeps a State holding its own vulnerability flag, a transitive flag, the highest severity
 * seen and the status. update renders the node's text and icon from that state. A vulnerable
 * status walks up the parent nodes and marks each one transitive, stopping at the first ancestor
 * that already carries a flag. While the state reports loading, the node asks for its status again
 * every 100 ms in its coroutine scope. getChildren builds new child nodes that share this node's
 * context, and each child checks its own status as soon as it is built.
 */
package com.intellij.packageChecker.toolwindow.tree.nodes

import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.SeverityFactory
import com.intellij.packageChecker.severityTreeIcon
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.Safe
import com.intellij.packageChecker.service.Unchecked
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.packageChecker.transitiveSeverityTreeIcon
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.SimpleNode
import javax.swing.Icon
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Gives a score-0 severity to a safe node that has no child severities.
 */
private val defaultSeverity = SeverityFactory.fromScore(0f)

@ObsoleteCoroutinesApi
class DependencyNode(
  project: Project,
  parentNode: SimpleNode,
  val dependency: Dependency,
  parentCoroutineContext: CoroutineContext
) : SimpleNode(project, parentNode), CoroutineScope, DataProvider {

  override val coroutineContext: CoroutineContext =
    parentCoroutineContext + CoroutineName("PackageChecker.Toolwindow.DependencyNode")

  // Starts with no flags, an Unchecked status and a null severity until the first updateState
  // call.
  private var state: State = State(false, false, Unchecked(dependency.pkg), null)

  init {
    // Runs in the constructor, so even nodes created by getChildren query their status at once.
    updateState(project)
  }

  fun updateState(project: Project) {
    val packageStatus = PackageChecker.getInstance(project).packageStatus(dependency.pkg)
    // Starts from the current state, so the flags and severity carry over between polls.
    var hasVulnerability = state.hasVulnerability
    var hasTransitive = state.hasTransitiveVulnerability
    var severity = this.state.maxSeverity
    when (packageStatus) {
      is Vulnerable -> {
        // The comparison uses scores, and a null score sorts lowest. For example, a current
        // severity of null and a status severity of 7.5 give 7.5.
        severity = maxOf(severity, packageStatus.maxSeverity, compareBy { it?.score })
        hasVulnerability = true
        (parent as? DependencyNode)?.vulnerableChild()
      }

      is Malicious -> {
        // A malicious status replaces the severity instead of comparing it with the current one.
        severity = packageStatus.maxSeverity
        hasVulnerability = true
      }

      is Safe -> {
        hasVulnerability = false
        // Takes the highest child severity by score. For example, children with 3.1 and 6.0 give
        // 6.0, and no children give the score-0 default.
        severity = children.mapNotNull { (it as? DependencyNode)?.state?.maxSeverity }.maxByOrNull { it.score }
                   ?: defaultSeverity
      }

      else -> {}
    }
    // The transitive flag is kept as it was here; only vulnerableChild turns it on.
    this.state = State(
      hasVulnerability = hasVulnerability,
      hasTransitiveVulnerability = hasTransitive,
      maxSeverity = severity,
      packageStatus = packageStatus
    )
    // Status not known yet: check again in a coroutine
    if (this.state.isLoading) {
      // Each pass that still sees loading relaunches itself after a short pause, so polling stops
      // only when a status arrives or the scope is cancelled.
      launch { delay(100); updateState(project) }
    }
  }

  // The icon is picked in order: own vulnerability, then transitive vulnerability, then a loading
  // spinner, and otherwise an OK mark.
  override fun update(presentation: PresentationData) {
    presentation.addText(dependency.pkg.humanReadableCoordinates, SimpleTextAttributes.REGULAR_ATTRIBUTES)
    val maxSeverity = state.maxSeverity
    val icon: Icon = when {
      maxSeverity != null && hasVulnerability(false) -> severityTreeIcon(maxSeverity)
      maxSeverity != null && hasVulnerability(true) -> transitiveSeverityTreeIcon(maxSeverity)
      state.isLoading -> AnimatedIcon.FS()
      else -> AllIcons.General.InspectionsOK
    }
    presentation.setIcon(icon)
  }

  override fun getChildren(): Array<SimpleNode> {
    return dependency.children.map<Dependency, SimpleNode> {
      // Each child shares this node's coroutine context, so cancelling the tree's job also stops
      // the children's polling.
      DependencyNode(project, this, it, coroutineContext)
    }.toTypedArray()
  }

  override fun getData(dataId: String): Any? {
    // All data requests go to the dependency's own data context.
    return dependency.dataContext.getData(dataId)
  }

  private fun vulnerableChild() {
    with(state) {
      // Propagates upward only from a node with no flag yet, so repeated vulnerable children do
      // not walk the chain again.
      if (!hasVulnerability && !hasTransitiveVulnerability) {
        (parent as? DependencyNode)?.vulnerableChild()
        this@DependencyNode.state =
          State(hasVulnerability = false, hasTransitiveVulnerability = true, packageStatus, maxSeverity)
      }
    }
  }

  // With false, the method reports only the node's own vulnerability. With true, it also counts a
  // vulnerability found below the node.
  fun hasVulnerability(includeTransitive: Boolean) =
    state.hasVulnerability || (includeTransitive && state.hasTransitiveVulnerability)
}
