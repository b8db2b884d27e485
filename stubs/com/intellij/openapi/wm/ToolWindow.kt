// Stand-in for the host platform's tool windows: a window id with tabs, shown or hidden, and the per-project manager.
package com.intellij.openapi.wm

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentManager
import java.awt.BorderLayout
import java.util.WeakHashMap
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

/** A tool window; its [component] shows the tabs, the selected one in front, and gives actions its project. */
class ToolWindow(val id: String, val project: Project) : com.intellij.openapi.wm.ex.ToolWindowEx {
  private val manager = ContentManager()
  private val tabs = JTabbedPane()
  var isAvailable: Boolean = true
  var isVisible: Boolean = false
    private set

  val component: JComponent = object : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String): Any? = if (CommonDataKeys.PROJECT.`is`(dataId)) project else null
  }.apply { add(tabs) }

  init {
    manager.contentListeners += { syncTabs() }
    manager.listeners += { _, selected -> selected?.let { tabs.indexOfComponent(it.component).takeIf { i -> i >= 0 }?.let { i -> tabs.selectedIndex = i } } }
    tabs.addChangeListener {
      val index = tabs.selectedIndex
      if (index >= 0) manager.contents.find { it.component === tabs.getComponentAt(index) }?.let { manager.setSelectedContent(it) }
    }
  }

  @get:JvmName("contentManagerValue")
  val contentManager: ContentManager get() = getContentManager()

  fun getContentManager(): ContentManager = manager
  /**
   * Never null here, while the platform returns null until the window's content manager has been
   * created.
   */
  val contentManagerIfCreated: ContentManager? get() = manager
  override val decorator by lazy { com.intellij.toolWindow.InternalDecoratorImpl(component) }

  /** Puts every content of the manager into the tab strip, in order. */
  fun syncTabs() {
    val contents = manager.contents
    contents.filter { tabs.indexOfComponent(it.component) < 0 }.forEach { tabs.addTab(it.displayName, it.component) }
    (tabs.tabCount - 1 downTo 0).filter { i -> contents.none { it.component === tabs.getComponentAt(i) } }.forEach { tabs.removeTabAt(it) }
  }

  fun show() = show(null)

  fun show(onShown: Runnable?) {
    syncTabs()
    val wasVisible = isVisible
    isVisible = true
    if (!wasVisible) shownListeners.toList().forEach { it() }
    if (!wasVisible) project.messageBus.syncPublisher(com.intellij.openapi.wm.ex.ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    onShown?.run()
  }

  fun hide() { isVisible = false }

  /**
   * Only shows the window and runs the callback; unlike the platform, it moves no focus into the
   * window.
   */
  fun activate(onActivated: Runnable?) = show(onActivated)

  /** Hears the window becoming visible. */
  val shownListeners = mutableListOf<() -> Unit>()
}

open class ToolWindowManager(private val project: Project) {
  private val windows = LinkedHashMap<String, ToolWindow>()

  /** The "Problems View" always exists; other windows only once registered. */
  @Synchronized fun getToolWindow(id: String): ToolWindow? = windows[id] ?: if (id == PROBLEMS_VIEW) registerToolWindow(id) else null

  @Synchronized fun registerToolWindow(id: String): ToolWindow {
    windows[id]?.let { return it }
    val window = ToolWindow(id, project)
    windows[id] = window
    if (id == PROBLEMS_VIEW) com.intellij.analysis.problemsView.toolWindow.ProblemsView.install(project, window)
    return window
  }

  val toolWindowIds: Array<String> @Synchronized get() = windows.keys.toTypedArray()

  companion object {
    const val PROBLEMS_VIEW = "Problems View"
    private val managers = WeakHashMap<Project, ToolWindowManager>()

    @JvmStatic fun getInstance(project: Project): ToolWindowManager = synchronized(managers) {
      managers.getOrPut(project) { ToolWindowManager(project) }
    }
  }
}
