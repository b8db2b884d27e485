/*
 * Extension functions that turn protocol model objects into the local external-system task and
 * progress event classes. The event conversion first converts the event's description with the
 * descriptor conversion, then picks a concrete progress event by the model's subtype. The result
 * is wrapped together with a task id that the caller supplies, since the model itself carries
 * none.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.model.task.event.BaseExternalSystemProgressEvent
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemFinishEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStartEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemStatusEventImpl
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemTaskExecutionEvent
import com.intellij.openapi.externalSystem.model.task.event.OperationDescriptorImpl
import com.intellij.openapi.externalSystem.model.task.event.SuccessResultImpl
import com.jetbrains.rd.ide.model.ExternalSystemFinishEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStartEventModel
import com.jetbrains.rd.ide.model.ExternalSystemStatusEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskExecutionEventModel
import com.jetbrains.rd.ide.model.ExternalSystemTaskTypeModel
import com.jetbrains.rd.ide.model.OperationDescriptorModel

fun OperationDescriptorModel.fromModel(): OperationDescriptorImpl {
  return OperationDescriptorImpl(displayName, eventTime)
}

/**
 * The when has no else branch, so a new model constant will not compile until a mapping is added
 * here.
 */
fun ExternalSystemTaskTypeModel.fromModel(): ExternalSystemTaskType {
  return when (this) {
    ExternalSystemTaskTypeModel.ResolveProject -> ExternalSystemTaskType.RESOLVE_PROJECT
    ExternalSystemTaskTypeModel.RefreshTasksList -> ExternalSystemTaskType.REFRESH_TASKS_LIST
    ExternalSystemTaskTypeModel.ExecuteTask -> ExternalSystemTaskType.EXECUTE_TASK
  }
}

fun ExternalSystemTaskExecutionEventModel.fromModel(id: ExternalSystemTaskId): ExternalSystemTaskExecutionEvent {
  val operationDescriptor = description.fromModel()
  // Only start, status and finish models are mapped, and any other subtype throws
  // IllegalArgumentException. Status and finish events pass fixed constants for their remaining
  // arguments, so only the ids and the descriptor come from the model. Every finish event is
  // therefore built with a success result.
  val progressEvent: BaseExternalSystemProgressEvent = when (this) {
    is ExternalSystemStartEventModel -> ExternalSystemStartEventImpl(eventId, parentEventId, operationDescriptor)
    is ExternalSystemStatusEventModel -> ExternalSystemStatusEventImpl(eventId, parentEventId, operationDescriptor, 0L, 0L, "s")
    is ExternalSystemFinishEventModel -> ExternalSystemFinishEventImpl(eventId, parentEventId, operationDescriptor, SuccessResultImpl(0,0,true))
    else -> throw IllegalArgumentException("Unknown event class: ${javaClass}")
  }
  // The caller-supplied id ties the converted progress event to its task.
  return ExternalSystemTaskExecutionEvent(id, progressEvent)
}
