/*
 * Adds an execution-environment timestamp model to actions whose data context yields a backend
 * execution id.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.ExecutionEnvironmentTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

class ExecutionEnvironmentTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(
    actionId: String,
    dataContext: DataContext
  ): ActionTimestampModel? {
    // Returning null when no id is found means no timestamp model is created for that action.
    val backendExecutionId = getExecutionId(dataContext) ?: return null
    return ExecutionEnvironmentTimestampModel(backendExecutionId)
  }
}
