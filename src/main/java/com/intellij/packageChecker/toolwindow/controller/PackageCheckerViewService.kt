/*
 * Project-level service that reports package check errors as warning notifications and opens
 * dependency usage results in the Problems View tool window. It is also a coroutine scope that
 * lives as long as the service and is cancelled on dispose. Notifications can be sent
 * unconditionally, or only when the Problems View tool window exists and is available. Showing
 * usages must run on the event dispatch thread; it adds a closeable tab, then starts the usage
 * search.
 */
package com.intellij.packageChecker.toolwindow.controller

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageDependencies.DependenciesBuilder
import com.intellij.ui.content.ContentFactory
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

@Service(Service.Level.PROJECT)
class PackageCheckerViewService(private val project: Project) : Disposable, CoroutineScope {
  /**
   * With a SupervisorJob, one failed child coroutine does not cancel its siblings. No dispatcher
   * is set, so launches run on Dispatchers.Default unless they pick one.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("PackageChecker.PackageCheckerViewService")

  companion object {
    fun getInstance(project: Project): PackageCheckerViewService = project.service()
  }

  override fun dispose() {
    // Cancels every coroutine still running in this scope.
    cancel("Disposing ${this::class}")
  }

  fun showErrorNotification(@NlsContexts.NotificationContent errorMessage: String) {
    Notification(
      "Security",
      PackageCheckerBundle.message("notification.dependency.checker.error.title"),
      errorMessage,
      NotificationType.WARNING
    ).notify(project)
  }

  /**
   * Returns true only when the notification was shown. The tool window lookup happens on the Main
   * dispatcher.
   */
  suspend fun tryShowErrorNotification(@NlsContexts.NotificationContent errorMessage: String): Boolean {
    return withContext(Dispatchers.Main) {
      val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Problems View")
      if (toolWindow != null && toolWindow.isAvailable) {
        Notification(
          "Security",
          PackageCheckerBundle.message("notification.dependency.checker.error.title"),
          errorMessage,
          NotificationType.WARNING
        ).notify(project)
        return@withContext true
      }
      return@withContext false
    }
  }

  fun showUsages(dependencyBuilders: List<DependenciesBuilder>) {
    // Tool window and content manager calls below require the UI thread.
    ThreadingAssertions.assertEventDispatchThread()

    val panel = PackageCheckerViewServiceUsagesPanel(project, dependencyBuilders.toMutableList())
    // If the tool window is missing, the panel is built but never added and no search starts.
    val toolWindow = ToolWindowManager.getInstance(project).getToolWindow("Problems View") ?: return
    val tabContent = ContentFactory.getInstance()
      .createContent(panel, PackageCheckerBundle.message("dependency.usages.panel.content.name"), false)
    tabContent.isCloseable = true
    toolWindow.contentManager.addContent(tabContent)
    toolWindow.contentManager.setSelectedContent(tabContent, true, true)

    // The map keys are the scanned source files, merged across builders and deduplicated into a
    // set.
    val searchInFiles = dependencyBuilders.map { it.dependencies.keys }.flatten().toSet()
    // The map values are the files each source depends on, flattened into one set of search
    // targets.
    val searchForFiles = dependencyBuilders.map { dependencyBuilder -> dependencyBuilder.dependencies.values.flatten() }.flatten().toSet()
    panel.findUsages(searchInFiles, searchForFiles)
    // Runs after the tab is selected, so the window opens on the new usages tab.
    toolWindow.show()
  }
}
