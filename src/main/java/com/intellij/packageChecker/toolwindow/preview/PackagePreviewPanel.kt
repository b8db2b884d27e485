/*
 * Shows the status and vulnerability list of the package selected in the tool window. The selected
 * module and package flow is combined with the project's vulnerabilities flow into one state that
 * starts at null and is collected on the Main thread. Each emission clears the panel, updates the
 * title and appends one vulnerability list. Signals on the update channel are debounced and clear
 * the panel. Disposing the panel cancels both collectors.
 */
package com.intellij.packageChecker.toolwindow.preview

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.service.PackageStatus
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.packageChecker.toolwindow.ModuleWithPackage
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Job
import java.awt.BorderLayout
import java.awt.Rectangle
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.Scrollable
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import kotlin.coroutines.CoroutineContext

/**
 * Implements Scrollable so that a scroll pane around the panel matches its width and scrolls it
 * only vertically.
 */
internal class PackagePreviewPanel(
    selectedPackageStateFlow: MutableStateFlow<ModuleWithPackage?>,
    private val project: Project,
    parentContext: CoroutineContext,
    updatePreviewPanel: ReceiveChannel<Unit>,
) : SimpleToolWindowPanel(true), Scrollable, Disposable, CoroutineScope {
  /**
   * The SupervisorJob, a child of the parent's job, keeps a failure in one collector from cancelling
   * the other; dispose() or cancelling the parent cancels them all through this context.
   */
  override val coroutineContext = parentContext + SupervisorJob(parentContext[Job]) + CoroutineName("PackageChecker.PackagePreviewPanel")

  private val listPanel: JPanel = JPanel()

  internal val packageTitle = PackageTitlePanel(null, TextDescriptionRenderer(listPanel))

  /**
   * Eager sharing starts combining at construction, before any collector attaches, so the
   * collector below first receives the latest value rather than waiting for a subscriber.
   */
  private val pkgStatus: StateFlow<Pair<ModuleModel, PackageStatus>?> = selectedPackageStateFlow.combine(
    project.service<PackageChecker>().vulnerabilitiesFlow,
    PackagePreviewPanelSelectedStatus()
  ).stateIn(this, SharingStarted.Eagerly, null)

  init {
    // Ties this panel to the project's package-checker disposable, so dispose() and the coroutine
    // cancellation run when that disposable is disposed.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)

    // A burst of update signals less than 100 ms apart gives one clear. This clear is not followed
    // by a re-render, so the panel stays empty until pkgStatus emits a value that differs from its
    // current one.
    updatePreviewPanel.receiveAsFlow().debounce(100L).onEach {
      // Debounce runs in this scope's inherited dispatcher, which must be a background one. The
      // Swing work below is then moved to Main.
      ThreadingAssertions.assertBackgroundThread()
      withContext(Dispatchers.Main) { clear() }
    }.launchIn(this)

    // Swing components are changed here, so the collector runs on Main.
    launch(Dispatchers.Main) {
      pkgStatus
        .onEach { packageWithState ->
          clear()
          if (packageWithState != null) {
            val (module, packageStatus) = packageWithState
            packageTitle.setPackageStatusAndUpdateSafeVersion(packageStatus)
            // Malicious lists get no module, so the module argument defaults to null. Any other
            // status updates only the title.
            when (packageStatus) {
              is Vulnerable -> renderVulnerabilityList(packageStatus.vulnerablePackage.vulnerabilities, packageStatus.pkg, module)
              is Malicious -> renderVulnerabilityList(
                packageStatus.maliciousPackage.vulnerablePackage.vulnerabilities,
                packageStatus.pkg
              )
              else -> Unit
            }
          }
        }.collectLatest(PackagePreviewPanelNoOpCollector())
    }

    layout = BorderLayout()
    add(packageTitle, BorderLayout.NORTH)
    add(listPanel, BorderLayout.CENTER)
    packageTitle.isFocusable = true
    listPanel.isFocusable = true
    listPanel.layout = BoxLayout(listPanel, BoxLayout.Y_AXIS)

    revalidate()
  }

  /**
   * Appends without removing the old content. Callers must call clear() before this to show only
   * one list.
   */
  internal fun renderVulnerabilityList(vulnerabilities: List<Vulnerability>, pkg: Package, module: ModuleModel? = null) {
    listPanel.add(VulnerabilityPanels(vulnerabilities, pkg, project, module))
    revalidate()
    scrollToStart()
  }

  internal fun clear() {
    // A null status resets the title panel.
    packageTitle.setPackageStatusAndUpdateSafeVersion(null)
    listPanel.removeAll()
    revalidate()
  }

  private fun scrollToStart() {
    // Scrolls the enclosing viewport to the top-left corner, so a new list opens at its start.
    scrollRectToVisible(Rectangle(0, 0, 1, 1))
    revalidate()
  }

  override fun getPreferredScrollableViewportSize() = preferredSize
  /**
   * One scroll step moves 10 pixels and one block step moves 100, whatever the direction or
   * orientation.
   */
  override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 10
  override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 100
  override fun getScrollableTracksViewportWidth() = true
  override fun getScrollableTracksViewportHeight() = false

  override fun dispose() {
    // Cancels this panel's SupervisorJob and both collectors. The parent job keeps running.
    coroutineContext.cancel()
  }
}
