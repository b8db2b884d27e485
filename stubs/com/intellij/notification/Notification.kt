// Stand-in for the host platform's notifications: printed as a line of text.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) = println("notification: $title: $content")
}
