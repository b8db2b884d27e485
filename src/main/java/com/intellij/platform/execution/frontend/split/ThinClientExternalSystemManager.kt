/*
 * Defines a thin-client external system with a no-op project resolver and a task manager that runs
 * tasks through the project's ThinClientExternalSystemHost. executeTasks takes a model id from the
 * execution settings and subscribes to five host signals filtered by that id: output, status,
 * build status, failure and end. It forwards the first three to the listener, then blocks the
 * calling thread until an end signal arrives, and then rethrows any failure it recorded.
 * cancelTask works only for task ids that executeTasks has already mapped to a model id.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.model.ExternalSystemException
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.event.ExternalSystemBuildEvent
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.Function
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.ide.model.getThinClientBuildModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class ThinClientExternalSystemManager :
  ExternalSystemManager<ThinClientExternalProjectSettings,
    ThinClientExternalSystemSettingsListener,
    ThinClientExternalSystemSettings,
    ThinClientExternalSystemLocalSettings,
    ThinClientExternalSystemExecutionSettings> {
  init {
    // Every construction of this manager sets the registry key derived from SYSTEM_ID to true.
    Registry.get("${SYSTEM_ID.id}.system.in.process").setValue(true)
  }

  /**
   * Intentionally empty, so the parameters are left unchanged.
   */
  override fun enhanceRemoteProcessing(parameters: SimpleJavaParameters) {
  }

  override fun getSystemId(): ProjectSystemId = SYSTEM_ID

  override fun getSettingsProvider() = Function<Project, ThinClientExternalSystemSettings> {
    ThinClientExternalSystemSettings(it)
  }

  override fun getLocalSettingsProvider() = Function<Project, ThinClientExternalSystemLocalSettings> {
    ThinClientExternalSystemLocalSettings(it)
  }

  override fun getExecutionSettingsProvider() = Function<Pair<Project, String>, ThinClientExternalSystemExecutionSettings> {
    // Ignores the project and path pair and returns new, empty settings on each call; executeTasks
    // reads its model id from these settings' user data under MODEL_ID_KEY.
    ThinClientExternalSystemExecutionSettings()
  }

  override fun getProjectResolverClass() = ThinClientExternalSystemProjectResolver::class.java

  override fun getTaskManagerClass() = ThinClientExternalSystemTaskManager::class.java

  override fun getExternalProjectDescriptor(): FileChooserDescriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()

  internal class ThinClientExternalSystemProjectResolver : ExternalSystemProjectResolver<ThinClientExternalSystemExecutionSettings> {
    // Always returns false, so cancelling through the resolver never succeeds.
    override fun cancelTask(taskId: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean = false
  }

  internal class ThinClientExternalSystemTaskManager : ExternalSystemTaskManager<ThinClientExternalSystemExecutionSettings> {
    /**
     * Maps each task id to the host's model id. Keys are weak, so an entry can vanish once nothing
     * else references the task id.
     */
    private val originalIdMap: ConcurrentMap<ExternalSystemTaskId, Long> = ContainerUtil.createConcurrentWeakMap()

    override fun cancelTask(id: ExternalSystemTaskId, listener: ExternalSystemTaskNotificationListener): Boolean {
      // Returns false if executeTasks never recorded this id, for example because it returned
      // before storing one, or if the project can't be found.
      val modelId = originalIdMap[id] ?: return false
      val project = id.findProject() ?: return false
      project.service<ThinClientExternalSystemHost>().cancelTask(modelId)
      return true
    }

    override fun executeTasks(
      id: ExternalSystemTaskId,
      taskNames: MutableList<String>,
      projectPath: String,
      settings: ThinClientExternalSystemExecutionSettings?,
      jvmParametersSetup: String?,
      listener: ExternalSystemTaskNotificationListener
    ) {
      val project = id.findProject() ?: return
      val model = project.service<ThinClientExternalSystemHost>()
      // If the settings carry no model id, the method returns silently without running anything or
      // notifying the listener.
      val modelId = settings?.getUserData(ThinClientExternalSystemHost.MODEL_ID_KEY) ?: return

      // Stored before subscribing and waiting, so cancelTask can reach the host while the loop
      // below is blocking.
      originalIdMap[id] = modelId

      // The handlers may fire on other threads, so atomics make the failure and the end flag
      // visible to the polling thread.
      val exception: AtomicReference<Exception?> = AtomicReference(null)
      val end = AtomicBoolean(false)
      val lifetimeDefinition = LifetimeDefinition()
      // All five subscriptions share one lifetime, so a single terminate() detaches every handler.
      model.onTaskOutput.adviseWithId(lifetimeDefinition.lifetime, modelId) { event ->
        listener.onTaskOutput(id, event.text, event.stdOut)
      }
      model.onStatusChange.adviseWithId(lifetimeDefinition.lifetime, modelId) { event ->
        listener.onStatusChange(event.event.fromModel(id))
      }
      model.onStatusChangeBuild.adviseWithId(lifetimeDefinition.lifetime, modelId) { event ->
        val buildModel = project.frontendProjectSession.protocolModel.getThinClientBuildModel()
        listener.onStatusChange(ExternalSystemBuildEvent(id, event.buildEvent.fromProtocolModel(project, buildModel)))
      }
      // Only the latest failure is kept, because each new one overwrites the last.
      model.onFailure.adviseWithId(lifetimeDefinition.lifetime, modelId) { event ->
        exception.set(ExternalSystemException(event.message))
      }
      // The end event's payload is ignored; only the flag matters.
      model.onEnd.adviseWithId(lifetimeDefinition.lifetime, modelId) { endId ->
        end.set(true)
      }

      // Spin with yields first, then back off with growing sleeps until the task ends
      var idx = 0L
      while (true) {
        // The flag is checked before the counter moves, so an end seen on the first pass skips
        // both yielding and sleeping.
        if (end.get()) {
          lifetimeDefinition.terminate()
          break
        }
        idx++
        if (idx <= 100) {
          Thread.yield()
        }
        else {
          // Past 100 iterations the sleep grows by 1 ms every 100 passes: iterations 101-199 sleep
          // 1 ms, 200-299 sleep 2 ms, and so on, so a long task is polled ever less often.
          // An interrupted sleep ends the subscriptions before the interruption propagates.
          try { Thread.sleep(idx / 100) } catch (e: InterruptedException) { lifetimeDefinition.terminate(); throw e }
        }
      }
      // Thrown only after the subscriptions are terminated; with no failure recorded, the method
      // returns normally.
      exception.get()?.let {
        throw it
      }
    }
  }

  companion object {
    /**
     * Its id also forms the registry key that init sets.
     */
    val SYSTEM_ID: ProjectSystemId = ProjectSystemId("THIN_CLIENT_EXTERNAL_SYSTEM")
  }
}
