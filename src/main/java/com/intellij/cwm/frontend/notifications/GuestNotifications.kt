/*
 * Shows an information notification in the "Code With Me" group telling the given project that
 * following has stopped, with the title and text taken from CodeWithMeCommonBundle.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

object GuestNotifications {
  fun showFollowingStoppedNotification(project: Project) {
    Notification("Code With Me", CodeWithMeCommonBundle.message("notification.follow.request.title"),
                 CodeWithMeCommonBundle.message("notification.follow.stopped"), NotificationType.INFORMATION).notify(project)
  }
}
