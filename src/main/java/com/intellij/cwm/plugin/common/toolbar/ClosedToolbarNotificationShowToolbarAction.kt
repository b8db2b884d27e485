/*
 * Action that shows a hidden toolbar again by switching on the setting for its toolbar type,
 * broadcasting the change and then expiring the notification that offered it.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.ide.ui.ToolbarSettings
import com.intellij.ide.ui.UISettings
import com.intellij.notification.Notification
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class ClosedToolbarNotificationShowToolbarAction(text : String?, private val type: ClosedToolbarNotification.ToolbarType,
                        private val notification: Notification) : AnAction(text) {
  override fun actionPerformed(e: AnActionEvent) {
    // Each toolbar type maps to its own flag; NEW_MAIN_TOOLBAR is kept in ToolbarSettings, not
    // UISettings.
    when (type) {
      ClosedToolbarNotification.ToolbarType.MAIN_TOOLBAR -> UISettings.getInstance().showMainToolbar = true
      ClosedToolbarNotification.ToolbarType.NAVIGATION_BAR -> UISettings.getInstance().showNavigationBar = true
      ClosedToolbarNotification.ToolbarType.NEW_MAIN_TOOLBAR -> {
        ToolbarSettings.getInstance().isVisible = true
        UISettings.getInstance().fireUISettingsChanged()
      }
      ClosedToolbarNotification.ToolbarType.NEW_UI_MAIN_TOOLBAR -> UISettings.getInstance().showNewMainToolbar = true
    }
    // Broadcasts the settings change so listeners redraw the toolbar.
    UISettings.getInstance().fireUISettingsChanged()
    // Expires the notification once the toolbar is shown again.
    notification.expire()
  }

}
