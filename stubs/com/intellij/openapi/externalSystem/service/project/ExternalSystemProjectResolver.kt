// Stand-in for the host platform's resolver of an external system's projects.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener

interface ExternalSystemProjectResolver<S : ExternalSystemExecutionSettings> {
  fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean
}
