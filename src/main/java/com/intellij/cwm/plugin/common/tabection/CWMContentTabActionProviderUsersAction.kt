package com.intellij.cwm.plugin.common.tabection

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.ActiveIcon
import com.intellij.openapi.wm.impl.content.tabActions.ContentTabAction
import com.intellij.ui.content.Content

class CWMContentTabActionProviderUsersAction internal constructor(
  private val project: Project,
  private val provider: CWMContentTabActionProvider,
  private val toolWindowId: String,
  private val content: Content,
  icon: ActiveIcon,
) : ContentTabAction(icon) {

  /**
   * Clicking the tab action does nothing; it only shows its icon, and visibility comes from
   * getAvailable.
   */
  override fun runAction() = Unit

  // Shown only while the project is alive and some users are associated with this content
  override fun getAvailable(): Boolean {
    // A disposed project cannot be queried for users, so the action hides before asking the
    // provider.
    if (project.isDisposed) return false
    return provider.getUsersFor(project, toolWindowId, content).isNotEmpty()
  }
}
