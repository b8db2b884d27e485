/*
 * Builds and posts information balloons for follow requests and for retargeting. Both kinds use
 * one notification group and the same title key, and the request variant also runs the caller's
 * accept callback.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  /** Tells that [user] asks to be followed; a forced request is followed at once, else on the notification's action. */
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    val notification = Notification(GROUP, CodeWithMeCommonBundle.message("notification.follow.request.title"),
                                    CodeWithMeCommonBundle.message(if (force) "notification.follow.forced" else "notification.follow.request", user.name),
                                    NotificationType.INFORMATION)
    // A forced request runs onAccept before the balloon is shown and adds no action; otherwise
    // onAccept waits for the user's click.
    if (force) onAccept()
    else notification.addAction(object : AnAction(CodeWithMeCommonBundle.message("notification.follow.accept")) {
      override fun actionPerformed(e: AnActionEvent) {
        onAccept()
        // Expiring removes the balloon once the request has been accepted.
        notification.expire()
      }
    })
    notification.notify(project)
  }

  /**
   * Passes the old lead's name and then the new lead's name, in that order, as the message
   * parameters.
   */
  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
    Notification(GROUP, CodeWithMeCommonBundle.message("notification.follow.request.title"),
                 CodeWithMeCommonBundle.message("notification.follow.retarget", fromUser.name, toUser.name),
                 NotificationType.INFORMATION).notify(project)
  }

  private const val GROUP = "Code With Me"
}
