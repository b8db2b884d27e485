// Stand-in for the host platform's runner of an external system's tasks.
package com.intellij.openapi.externalSystem.task

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener

interface ExternalSystemTaskManager<S : ExternalSystemExecutionSettings> {
  fun executeTasks(id: ExternalSystemTaskId, taskNames: MutableList<String>, projectPath: String, settings: S?,
                   jvmParametersSetup: String?, listener: ExternalSystemTaskNotificationListener)
  fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean
}
