/*
 * Shows the project's vulnerable dependencies in a Problems tool window tab, with a dependency
 * tree beside a package preview. The tab starts as an empty panel whose link runs the analysis
 * action. fillTabWithElements later replaces it with a splitter holding a DependencyTreePanel and
 * a PackagePreviewPanel, and it does this at most once per tab while elementsCreated stays true.
 * The tree structure is built on a pooled thread from the project's dependency model, and the
 * Swing parts are then created on the event dispatch thread. The companion's entry points create,
 * fill or select the tab through the Problems tool window. The tab is its own coroutine scope, and
 * dispose cancels that scope.
 */
package com.intellij.packageChecker.toolwindow.tree.panel

import com.intellij.analysis.problemsView.toolWindow.ProblemsView
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewTabWithMetrics
import com.intellij.analysis.problemsView.toolWindow.ProblemsViewToolWindowUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.PerformInBackgroundOption
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.toolwindow.preview.PackagePreviewPanel
import com.intellij.packageChecker.toolwindow.tree.DependencyTreePanel
import com.intellij.packageChecker.toolwindow.tree.VulnerableDependenciesTreeStructure
import com.intellij.packageChecker.toolwindow.tree.filter.ShowSafeFilter
import com.intellij.ui.OnePixelSplitter
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBPanelWithEmptyText
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.map
import org.jetbrains.annotations.Nls
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * Written to only by convertToPackage, at debug level, when coordinates have too few parts.
 */
internal val logger = Logger.getInstance(VulnerableDependenciesProblemTab::class.java)

@Suppress("UnstableApiUsage")
class VulnerableDependenciesProblemTab(val project: Project) : ProblemsViewTabWithMetrics(), Disposable, CoroutineScope {
  // The SupervisorJob keeps a failing child from cancelling its siblings or the scope. The tree
  // structure and the preview panel receive this same context, so cancelling it in dispose reaches
  // them too.
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("PackageChecker.PackageCheckerViewServiceTab")
  // Guards only the check-and-set of elementsCreated in fillTabWithElements.
  private val lock = Any()
  // Becomes true once a build has been started. It goes back to false only if submitting the
  // pooled work throws.
  internal var elementsCreated = false
  // Set to true only by the companion fillTabWithElements. Until then, selecting the tab logs
  // usage but builds nothing.
  private var allowLoading = false

  // Assigned inside the invokeLater callback of fillTabWithElements. Reading it before that
  // callback has run throws UninitializedPropertyAccessException.
  lateinit var treePanel: DependencyTreePanel

  init {
    val refreshActionName = "PCAnalyzeVulnerableDependencies"
    // May be null when no action is registered under this id, and the link then does nothing when
    // clicked.
    val refreshAction = ActionUtil.getAction(refreshActionName)
    val emptyPanel = JBPanelWithEmptyText(BorderLayout()).apply {
      emptyText.appendText(PackageCheckerBundle.message("problem.tab.emptyText"))
      emptyText.appendSecondaryText(
        PackageCheckerBundle.message("problem.tab.refreshAction"),
        SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES
      ) {
        // The tab itself is passed as the component that supplies the action's data context.
        if (refreshAction != null) ActionUtil.invokeAction(
          refreshAction,
          this@VulnerableDependenciesProblemTab,
          "ProblemsView",
          null,
          null
        )
      }
    }
    setContent(emptyPanel)
  }

  override fun dispose() {
    cancel()
  }

  override fun getTabId(): String {
    return TAB_ID
  }

  @Nls
  override fun getName(count: Int): String {
    return PackageCheckerBundle.message("problem.tab.name")
  }

  override fun getUsagesTabId(): String {
    return "Vulnerabilities"
  }

  override fun selectionChangedTo(selected: Boolean) {
    // Usage is logged and the build triggered only when the tool window is visible and this tab is
    // the selected one.
    if (selected && isVisible(project)) {
      PackageCheckerUsageStat.problemTabSelected.log()
      if (allowLoading) {
        fillTabWithElements()
      }
    }
    super.selectionChangedTo(selected)
  }

  fun fillTabWithElements() {
    // The check and the set happen under one lock. If the selection handler and the companion call
    // this at the same moment, only one of them gets past the return.
    synchronized(lock) {
      if (elementsCreated) return
      elementsCreated = true
    }
    try {
      // The tree structure is built off the event dispatch thread. Only the UI assembly below goes
      // back to it.
      ApplicationManager.getApplication().executeOnPooledThread {
        val showSafeFilter = ShowSafeFilter()
        val updateTree = Channel<Unit>()

        val treeStructure = VulnerableDependenciesTreeStructure.createTreeStructure(
          ProjectDependenciesModelImpl.getInstance(project).modules.map { it ?: emptySet() },
          showSafeFilter,
          updateTree,
          project,
          coroutineContext
        )

        // Passing project.disposed as the expiry condition skips this callback if the project is
        // closed before it runs.
        ApplicationManager.getApplication().invokeLater({
                                                          val mainPanel = OnePixelSplitter(false, 0.3f)
                                                          // The tree panel and the preview panel both receive
                                                          // this channel.
                                                          val updatePreviewPanel = Channel<Unit>()
                                                          treePanel = DependencyTreePanel(
                                                            project,
                                                            treeStructure,
                                                            showSafeFilter,
                                                            updateTree,
                                                            updatePreviewPanel
                                                          )
                                                          // Takes treePanel.selectedPackage, so treePanel must
                                                          // be assigned first.
                                                          val previewPanel = PackagePreviewPanel(
                                                            treePanel.selectedPackage,
                                                            project,
                                                            coroutineContext,
                                                            updatePreviewPanel
                                                          )
                                                          // Ties the tree panel's lifetime to the tab, so
                                                          // disposing the tab disposes the panel.
                                                          Disposer.register(this@VulnerableDependenciesProblemTab, treePanel)
                                                          mainPanel.firstComponent = JBScrollPane(treePanel).apply {
                                                            border = JBUI.Borders.empty()
                                                          }
                                                          mainPanel.secondComponent = JBScrollPane(previewPanel).apply {
                                                            border = JBUI.Borders.empty()
                                                          }
                                                          val actionManager = ActionManager.getInstance()
                                                          // Requires the action registered under this id to be
                                                          // a DefaultActionGroup, or the cast throws
                                                          // ClassCastException.
                                                          val actionGroup = actionManager.getAction("PackageChecker.ProblemTab.ToolBar") as DefaultActionGroup
                                                          val toolbar =
                                                            actionManager.createActionToolbar("ToolwindowToolbar", actionGroup, false)
                                                          // Makes the toolbar's actions take their data
                                                          // context from the tree panel.
                                                          toolbar.targetComponent = treePanel
                                                          setToolbar(toolbar.component)
                                                          setContent(mainPanel)
                                                        }, project.disposed)
      }
    }
    catch (e: Exception) {
      // Only an exception thrown while submitting to the pool reaches this block, not one raised
      // inside the lambda. Clearing the flag lets a later call try the build again.
      elementsCreated = false
    }
  }

  private fun installOnToolWindow() {
    // The content manager is touched here, so this must run on the event dispatch thread.
    ThreadingAssertions.assertEventDispatchThread()
    val toolWindow = ProblemsView.getToolWindow(project)
    if (toolWindow != null) {
      val manager = toolWindow.getContentManager()
      if (manager != null) {
        val title = getName(0)
        // The tab is the content's component, and it cannot be closed, so getTabById can find it
        // again later.
        val content = manager.getFactory().createContent(this, title, false)
        content.isCloseable = false
        manager.addContent(content)
      }
    }
  }

  override fun getShownProblemsCount(): Int {
    return 0
  }

  companion object {
    const val TAB_ID: String = "DEPENDENCY_CHECKER_PROBLEMS_TAB"

    fun createAndOpen(project: Project) {
      ApplicationManager.getApplication().invokeLater(
        {
          // create tab if necessary
          val toolWindowHasVulnerableDependenciesTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) != null
          // A newly created tab adds itself to the tool window, so the lookup below finds it
          // either way.
          if (!toolWindowHasVulnerableDependenciesTab) {
            VulnerableDependenciesProblemTab(project).apply { installOnToolWindow() }
          }

          // Throws if no tab with this id exists, for example when the tool window was unavailable
          // during installation.
          val vulnerableDependenciesTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) as VulnerableDependenciesProblemTab
          // The fill runs before the model refresh. A second call through createAndOpen returns
          // early because elementsCreated is already true.
          vulnerableDependenciesTab.fillTabWithElements()

          // request update of modules
          ProjectDependenciesModelImpl.getInstance(project).refresh(project)

          // activate the tool window
          ProblemsViewToolWindowUtils.selectTab(project, TAB_ID)
        }, project.disposed
      )
    }

    fun fillTabWithElements(project: Project) {
      ApplicationManager.getApplication().invokeLater(
        {
          if (isVisible(project)) {
            val vulnerableDependenciesTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) as VulnerableDependenciesProblemTab
            vulnerableDependenciesTab.fillTabWithElements()
            // Set after the fill, so later selections call fillTabWithElements again, which then
            // returns at the elementsCreated check.
            vulnerableDependenciesTab.allowLoading = true
          }
        }, project.disposed
      )
    }

    fun isVisible(project: Project): Boolean {
      // An IllegalStateException while getting the tool window counts as not visible.
      val isToolWindowVisible = try {
        ProblemsViewToolWindowUtils.getToolWindow(project)?.isVisible ?: false
      }
      catch (_: IllegalStateException) {
        false
      }
      return isToolWindowVisible && ProblemsViewToolWindowUtils.getSelectedTab(project) is VulnerableDependenciesProblemTab
    }

    fun selectPackage(project: Project, pkgCoordinates: String, moduleModelId: String?) {
      // Returns silently when the coordinates can't be parsed or the model has no modules yet.
      val packageToSelect = convertToPackage(pkgCoordinates) ?: return
      val allModulesWithDependency = ProjectDependenciesModelImpl.getInstance(project).modules.value ?: return
      // Tries three matches in order: the module with the given id, then the default module named
      // from the project name, then any module at all. Each of them must contain the package.
      val selectedModel = allModulesWithDependency.find { it.id == moduleModelId && hasMatchingDependency(it, packageToSelect) }
                          ?: allModulesWithDependency.find {
                            it.id == PackageCheckerBundle.message(
                              "dependency.tree.defaultModuleModel", project.name) && hasMatchingDependency(it, packageToSelect)
                          }
                          ?: allModulesWithDependency.find { hasMatchingDependency(it, packageToSelect) } ?: return
      // Assumes the tab was already installed; otherwise the cast throws.
      val vulnerableDependenciesTab = ProblemsViewToolWindowUtils.getTabById(project, TAB_ID) as VulnerableDependenciesProblemTab
      vulnerableDependenciesTab.selectPackage(selectedModel, packageToSelect)
    }

    private fun hasMatchingDependency(moduleModel: ModuleModel, pkgToMatch: Package): Boolean {
      return moduleModel.dependencies.any {
        it.pkg.matches(pkgToMatch)
      }
    }

    /**
     * Any other text, including an empty string, is returned unchanged.
     */
    private fun unwrapNull(value: String): String? = if (value == "null") null else value

    private fun convertToPackage(pkgCoordinates: String): Package? {
      // Parts after the fourth are ignored, so "maven:org.x:lib:1.0:extra" still reads as version
      // 1.0.
      val components = pkgCoordinates.split(":")
      // Needs at least the four colon-separated parts of Package.coordinates; "t:ns:n:v" gives
      // type t, namespace ns, name n, version v.
      if (components.size >= 4) {
        // missing type, namespace, name or version is encoded as the string "null"
        val type = unwrapNull(components[0])
        val namespace = unwrapNull(components[1])
        val name = unwrapNull(components[2])
        val version = unwrapNull(components[3])
        // The namespace may be null, but a missing type, name or version makes the method return
        // null without logging.
        if (type != null && name != null && version != null) {
          return Package(PackageType.fromString(type), namespace, name, version)
        }
      }
      else {
        // Only too few parts are logged. For example, "maven:lib:1.0" splits into three parts and
        // lands here.
        logger.debug("cannot convert pkgCoordinates: ", pkgCoordinates)
      }
      return null
    }
  }

  private fun selectPackage(moduleToSelect: ModuleModel, packageToSelect: Package) {
    // The task gets the tab, the chosen module and the package, and its title names the package by
    // its search coordinates.
    val task = VulnerableDependenciesProblemTabSelectPackageTask(
      PackageCheckerBundle.message(
        "dependency.tree.selecting.dependency",
        packageToSelect.searchCoordinates
      ), this, moduleToSelect, packageToSelect, project
    )
    // invokeAndWait blocks the caller until the task has been started on the event dispatch
    // thread. The selection itself then runs in the background and is not awaited.
    ApplicationManager.getApplication().invokeAndWait {
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, ProgressIndicatorBase())
    }
  }
}
