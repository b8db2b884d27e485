// Stand-in for the host platform's external-system tasks: ids, types and the listener of a running task.
package com.intellij.openapi.externalSystem.model.task

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project

enum class ExternalSystemTaskType { RESOLVE_PROJECT, REFRESH_TASKS_LIST, EXECUTE_TASK }

class ExternalSystemTaskId(val projectSystemId: ProjectSystemId, val type: ExternalSystemTaskType, private val project: Project) {
  val id: Long = counter.incrementAndGet()
  fun findProject(): Project? = project.takeUnless { it.isDisposed }
  override fun toString() = "${projectSystemId.id}:$type:$id"
  private companion object { val counter = java.util.concurrent.atomic.AtomicLong() }
}

interface ExternalSystemTask { val id: ExternalSystemTaskId }

open class ExternalSystemTaskNotificationEvent(val id: ExternalSystemTaskId, val description: String)

/**
 * The platform's listener also has start, success, failure, cancel and end callbacks, which this
 * stub lacks.
 */
interface ExternalSystemTaskNotificationListener {
  fun onTaskOutput(id: ExternalSystemTaskId, text: String, stdOut: Boolean) {}
  fun onStatusChange(event: ExternalSystemTaskNotificationEvent) {}
}
