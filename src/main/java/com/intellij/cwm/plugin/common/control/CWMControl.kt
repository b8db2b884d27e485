package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.CustomComponentAction
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import javax.swing.JComponent
import net.miginfocom.swing.MigLayout

/** The session's users in the toolbar: the circles and the counter, bound to the project of the frame they are in. */
class CWMControl : AnAction(), CustomComponentAction, DumbAware {
  val circles: CWMCirclesPane = CWMCirclesPane { userManager -> counter.updateCounter(userManager) }
  val counter = RdNewUserCounter { circles.circles.size }
  // The project comes from the data of the toolbar the panel is in (the frame's project without a window).
  private val panel = com.intellij.cwm.plugin.common.control.oldUi.CWMControlPanel(this, MigLayout("ins 0, gap 2")).apply {
    add(circles.view)
    add(counter.view)
    isVisible = false
  }
  private val projectLifetimes = SequentialLifetimes(Lifetime.Eternal)

  override fun createCustomComponent(presentation: Presentation, place: String): JComponent = panel

  override fun actionPerformed(e: AnActionEvent) {}

  /** Binds to the project of the toolbar's data too: a panel that is never shown in a window gets no addNotify. */
  override fun update(e: AnActionEvent) {
    if (e.project != project) updateProject(e.project)
  }

  private var project: Project? = null

  fun updateProject(project: Project?) {
    this.project = project
    val lifetime = projectLifetimes.next()
    if (project == null) {
      hideCircle()
      return
    }
    val userManager = UserManager.getInstance(project)
    userManager.users.advise(lifetime, CWMControlUsersListener(userManager, this, lifetime, project))
    userManager.sessionEnabled.advise(lifetime, CWMControlSessionEnabledListener(userManager, this, lifetime, project))
  }

  fun showCircle(userManager: UserManager, lifetime: Lifetime) {
    circles.show(userManager, lifetime)
  }

  fun hideCircle() {
    circles.hide()
    counter.view.isVisible = false
  }

  fun updateSessionEnabled(project: Project, enabled: Boolean) {
    panel.isVisible = enabled && !project.isDisposed
  }
}
