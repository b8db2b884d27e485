/*
 * Listens for UI settings changes and, while a session is enabled, posts an information
 * notification when the toolbar in use is hidden. The notification carries an action that turns
 * that toolbar back on. Each qualifying change posts a new notification.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.ide.ui.ToolbarSettings
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.ui.ExperimentalUI

/** Tells, while a session runs, that the toolbar showing its users was closed, and offers to show it again. */
class ClosedToolbarNotification(private val project: Project) : UISettingsListener {
  enum class ToolbarType { MAIN_TOOLBAR, NAVIGATION_BAR, NEW_MAIN_TOOLBAR, NEW_UI_MAIN_TOOLBAR }

  override fun uiSettingsChanged(uiSettings: UISettings) {
    if (!UserManager.getInstance(project).sessionEnabled.value) return
    // The checks run in order. In the new UI only the new main toolbar counts. Otherwise a hidden
    // toolbar setting wins, and the old main toolbar is reported only when both it and the
    // navigation bar are hidden. NAVIGATION_BAR is never chosen here.
    val closed = when {
      ExperimentalUI.isNewUI() -> ToolbarType.NEW_UI_MAIN_TOOLBAR.takeIf { !uiSettings.showNewMainToolbar }
      !ToolbarSettings.getInstance().isVisible -> ToolbarType.NEW_MAIN_TOOLBAR
      !uiSettings.showMainToolbar && !uiSettings.showNavigationBar -> ToolbarType.MAIN_TOOLBAR
      else -> null
    } ?: return
    showNotification(closed)
  }

  fun showNotification(type: ToolbarType) {
    val notification = Notification("Code With Me", CodeWithMeCommonBundle.message("notification.toolbar.closed"), "", NotificationType.INFORMATION)
    notification.addAction(ClosedToolbarNotificationShowToolbarAction(CodeWithMeCommonBundle.message("notification.toolbar.show"), type, notification))
    notification.notify(project)
  }
}
