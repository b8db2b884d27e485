// Stand-in for the host platform's Problems View: a tool window whose tabs come from the
// problemsViewPanelProvider extensions; each tab hears when it is selected.
package com.intellij.analysis.problemsView.toolWindow

import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.content.ContentFactory

interface ProblemsViewTab {
  fun getTabId(): String
  fun getName(count: Int): String
  fun selectionChangedTo(selected: Boolean) {}
}

/** A Problems View tab that is a panel and reports usage metrics (nothing to report here). */
abstract class ProblemsViewTabWithMetrics : SimpleToolWindowPanel(false), ProblemsViewTab {
  open fun getUsagesTabId(): String = getTabId()
  open fun getShownProblemsCount(): Int = 0
  override fun selectionChangedTo(selected: Boolean) {}
}

/** The problemsViewPanelProvider extension: makes one tab for the Problems View. */
interface ProblemsViewPanelProvider {
  fun create(): ProblemsViewTab?

  companion object {
    @JvmField val EP_NAME = ProjectExtensionPointName<ProblemsViewPanelProvider>("com.intellij.problemsViewPanelProvider")
  }
}

object ProblemsView {
  const val ID = ToolWindowManager.PROBLEMS_VIEW

  @JvmStatic fun getToolWindow(project: Project): ToolWindow? = ToolWindowManager.getInstance(project).getToolWindow(ID)

  /** Adds a tab per provider and tells tabs when they are selected or left. */
  internal fun install(project: Project, window: ToolWindow) {
    val manager = window.getContentManager()
    manager.listeners += { previous, selected ->
      (previous?.component as? ProblemsViewTab)?.selectionChangedTo(false)
      (selected?.component as? ProblemsViewTab)?.selectionChangedTo(true)
    }
    window.shownListeners += { (manager.selectedContent?.component as? ProblemsViewTab)?.selectionChangedTo(true) }
    ProblemsViewPanelProvider.EP_NAME.getExtensions(project).forEach { provider ->
      val tab = provider.create() as? javax.swing.JComponent ?: return@forEach
      val content = ContentFactory.getInstance().createContent(tab, (tab as ProblemsViewTab).getName(0), false)
      content.isCloseable = false
      manager.addContent(content)
    }
  }
}

object ProblemsViewToolWindowUtils {
  @JvmStatic fun getToolWindow(project: Project): ToolWindow? = ProblemsView.getToolWindow(project)

  @JvmStatic fun getTabById(project: Project, id: String): ProblemsViewTab? =
    getToolWindow(project)?.getContentManager()?.contents?.firstNotNullOfOrNull { (it.component as? ProblemsViewTab)?.takeIf { tab -> tab.getTabId() == id } }

  @JvmStatic fun getSelectedTab(project: Project): ProblemsViewTab? =
    getToolWindow(project)?.getContentManager()?.selectedContent?.component as? ProblemsViewTab

  /** Shows the Problems View and brings the tab with [id] to the front. */
  @JvmStatic fun selectTab(project: Project, id: String) {
    val window = getToolWindow(project) ?: return
    val manager = window.getContentManager()
    val content = manager.contents.find { (it.component as? ProblemsViewTab)?.getTabId() == id } ?: return
    window.show()
    manager.setSelectedContent(content, true, true)
  }
}
