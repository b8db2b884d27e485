// Stand-in for the generated protocol models of backend external-system tasks: their events, keyed by the task's model id.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.AsyncSignal
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdclient.client.ProtocolModel
import java.util.WeakHashMap

class ExternalSystemTaskIdModel(val id: Long)
interface ExternalSystemIdHolder { val id: ExternalSystemTaskIdModel }
class OnTaskOutputArgs(override val id: ExternalSystemTaskIdModel, val text: String, val stdOut: Boolean) : ExternalSystemIdHolder
class OnStatusChangeArgs(override val id: ExternalSystemTaskIdModel, val event: ExternalSystemTaskExecutionEventModel) : ExternalSystemIdHolder
class OnStatusChangeArgs2(override val id: ExternalSystemTaskIdModel, val buildEvent: BuildEventModel) : ExternalSystemIdHolder
class OnFailureArgs(override val id: ExternalSystemTaskIdModel, val message: String) : ExternalSystemIdHolder
class OnEndArgs(override val id: ExternalSystemTaskIdModel) : ExternalSystemIdHolder

class OperationDescriptorModel(val displayName: String, val eventTime: Long)
open class ExternalSystemTaskExecutionEventModel(val eventId: String, val parentEventId: String?, val description: OperationDescriptorModel)
class ExternalSystemStartEventModel(eventId: String, parentEventId: String?, description: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, description)
class ExternalSystemStatusEventModel(eventId: String, parentEventId: String?, description: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, description)
class ExternalSystemFinishEventModel(eventId: String, parentEventId: String?, description: OperationDescriptorModel) :
  ExternalSystemTaskExecutionEventModel(eventId, parentEventId, description)
enum class ExternalSystemTaskTypeModel { ResolveProject, RefreshTasksList, ExecuteTask }

/**
 * These signals, and stopTask, reach only handlers advised on this object in this process; in the
 * generated protocol model a fired value also travels across the connection.
 */
class CWMExternalSystemModel {
  val onTaskOutput = AsyncSignal<OnTaskOutputArgs>()
  val onStatusChange = AsyncSignal<OnStatusChangeArgs>()
  val onStatusChangeBuild = AsyncSignal<OnStatusChangeArgs2>()
  val onFailure = AsyncSignal<OnFailureArgs>()
  val onEnd = AsyncSignal<OnEndArgs>()
  /** The front end asks the backend to stop the task with this model id. */
  val stopTask = Signal<Long>()
}

private val buildModels = WeakHashMap<ProtocolModel, ThinClientBuildModel>()
fun ProtocolModel.getThinClientBuildModel(): ThinClientBuildModel = synchronized(buildModels) { buildModels.getOrPut(this) { ThinClientBuildModel() } }
