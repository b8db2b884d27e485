// Stand-in for the host platform's progress and build events of a running external-system task.
package com.intellij.openapi.externalSystem.model.task.event

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent

class OperationDescriptorImpl(val displayName: String, val eventTime: Long)
class SuccessResultImpl(val startTime: Long, val endTime: Long, val isUpToDate: Boolean)

abstract class BaseExternalSystemProgressEvent(val eventId: String, val parentEventId: String?, val descriptor: OperationDescriptorImpl) {
  override fun toString() = "${javaClass.simpleName.removePrefix("ExternalSystem").removeSuffix("EventImpl").lowercase()} " +
    "id=$eventId parent=$parentEventId name=${descriptor.displayName} time=${descriptor.eventTime}"
}
class ExternalSystemStartEventImpl(eventId: String, parentEventId: String?, descriptor: OperationDescriptorImpl) :
  BaseExternalSystemProgressEvent(eventId, parentEventId, descriptor)
class ExternalSystemStatusEventImpl(eventId: String, parentEventId: String?, descriptor: OperationDescriptorImpl,
                                    val total: Long, val progress: Long, val unit: String) :
  BaseExternalSystemProgressEvent(eventId, parentEventId, descriptor)
class ExternalSystemFinishEventImpl(eventId: String, parentEventId: String?, descriptor: OperationDescriptorImpl, val result: SuccessResultImpl) :
  BaseExternalSystemProgressEvent(eventId, parentEventId, descriptor)

/**
 * The notification's description here is the progress event's toString line, whereas the platform
 * passes the event's display name.
 */
class ExternalSystemTaskExecutionEvent(id: ExternalSystemTaskId, val progressEvent: BaseExternalSystemProgressEvent) :
  ExternalSystemTaskNotificationEvent(id, progressEvent.toString())
/**
 * The description here is the build event's toString, not its message as in the platform class.
 */
class ExternalSystemBuildEvent(id: ExternalSystemTaskId, val buildEvent: BuildEvent) : ExternalSystemTaskNotificationEvent(id, buildEvent.toString())
