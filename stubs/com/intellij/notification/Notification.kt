// Stand-in for the host platform's notifications: printed as a line of text.
package com.intellij.notification

import com.intellij.openapi.project.Project

enum class NotificationType { INFORMATION, WARNING, ERROR, IDE_UPDATE }

open class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  fun notify(project: Project?) = println("notification: $title: $content" + actionsText()).also {
    lastShown[project to groupId] = System.currentTimeMillis()
    if (actions.isNotEmpty()) active += this
  }

  /** The notification's actions (clicked by the host's notification-action command) until it expires. */
  val actions = mutableListOf<com.intellij.openapi.actionSystem.AnAction>()
  var isExpired = false
    private set
  fun addAction(action: com.intellij.openapi.actionSystem.AnAction): Notification = apply { actions += action }
  fun expire() { isExpired = true; active -= this }
  private fun actionsText() = if (actions.isEmpty()) "" else actions.joinToString(", ", " [", "]") { it.templatePresentation.text ?: "" }

  companion object {
    /** When a notification of each project and group was last shown, in milliseconds (the host waits on it). */
    @JvmField val lastShown: MutableMap<Pair<Project?, String>, Long> = java.util.concurrent.ConcurrentHashMap()
    /** The shown notifications with actions that have not expired, the newest last. */
    @JvmField val active: MutableList<Notification> = java.util.concurrent.CopyOnWriteArrayList()
  }
}
