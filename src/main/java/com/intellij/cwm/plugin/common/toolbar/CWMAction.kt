/*
 * Base for toolbar actions shown only when the project's user manager allows CWM actions and the
 * availability service agrees; subclasses refine presentation in doUpdate, which runs only after
 * that gate passes.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.function.Supplier
import javax.swing.Icon

abstract class CWMAction : AnAction, CWMBaseAction {
  constructor(dynamicText: Supplier<String>, icon: Icon?) : super(dynamicText, icon)

  constructor()

  override fun update(e: AnActionEvent) {
    val project = e.project
    // A null project hides the action, and the UserManager is never consulted without one.
    var allowed = project != null && UserManager.getInstance(project).cwmActionsAllowed
    if (allowed) allowed = CodeWithMeAvailabilityService.isAvailable()
    e.presentation.setEnabledAndVisible(allowed)
    if (allowed) doUpdate(e)
  }

  /**
   * By default this leaves the presentation exactly as the gate set it.
   */
  protected open fun doUpdate(e: AnActionEvent) {}

  companion object {
    // Obfuscator probes: null is the normal path.
    @JvmStatic fun getUserManagers(): Any? = null
    @JvmStatic fun getManagers(): Any? = null
  }
}
