/*
 * Builds a timestamp model for an action from the execution id found in the data context. It
 * returns null, so no model is made, when the context holds no execution id.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rd.ide.model.ActionTimestampModel
import com.jetbrains.rd.ide.model.RunContentDescriptorTimestampModel
import com.jetbrains.rdclient.actions.cwm.ActionTimestampModelProvider

internal class RunContentDescriptorTimestampModelProvider : ActionTimestampModelProvider {
  override fun createTimestampModel(actionId: String, dataContext: DataContext): ActionTimestampModel? {
    val executionId = getExecutionId(dataContext) ?: return null
    return RunContentDescriptorTimestampModel(executionId)
  }
}
