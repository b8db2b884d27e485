/*
 * Relays a project's external-system protocol model to client-side handlers. When the model
 * extension is created, the Listener binds the project service, which wraps each model event
 * signal in a CollectingSignal and keeps the model for stop requests. A CollectingSignal buffers
 * events per task id until adviseWithId registers a handler for that id, then replays the buffer
 * and forwards later matching events. The signals and cancelTask depend on binding having run
 * first.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.BackendRunProcessModel
import com.jetbrains.rd.ide.model.CWMExternalSystemModel
import com.jetbrains.rd.ide.model.ExternalSystemIdHolder
import com.jetbrains.rd.ide.model.OnEndArgs
import com.jetbrains.rd.ide.model.OnFailureArgs
import com.jetbrains.rd.ide.model.OnStatusChangeArgs
import com.jetbrains.rd.ide.model.OnStatusChangeArgs2
import com.jetbrains.rd.ide.model.OnTaskOutputArgs
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IAsyncSignal

/**
 * Exposes the external system model signals, collecting events per task id so that handlers
 * subscribing later still receive the events sent before they subscribed.
 */
@Service(Service.Level.PROJECT)
internal class ThinClientExternalSystemHost(val project: Project) : LifetimedService() {
  companion object {
    val MODEL_ID_KEY: Key<Long> = Key.create("thin.client.external.system.original.id")
    val PROCESS_MODEL: Key<BackendRunProcessModel> = Key.create("thin.client.external.system.process.model")

    private val logger = Logger.getInstance(ThinClientExternalSystemHost::class.java)
  }

  class Listener : SolutionExtListener<CWMExternalSystemModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: CWMExternalSystemModel) {
      session.project.service<ThinClientExternalSystemHost>().bindWithModel(model)
    }
  }

  private fun bindWithModel(model: CWMExternalSystemModel) {
    // Kept so cancelTask can fire stopTask; calling cancelTask before binding throws, as the
    // lateinit field is unset.
    externalSystemModel = model

    onTaskOutput = CollectingSignal(model.onTaskOutput)
    onStatusChange = CollectingSignal(model.onStatusChange)
    onStatusChangeBuild = CollectingSignal(model.onStatusChangeBuild)
    onFailure = CollectingSignal(model.onFailure)
    onEnd = CollectingSignal(model.onEnd)
  }

  private lateinit var externalSystemModel: CWMExternalSystemModel
  fun cancelTask(originalId: Long) {
    externalSystemModel.stopTask.fire(originalId)
  }

  lateinit var onTaskOutput: CollectingSignal<OnTaskOutputArgs>
  lateinit var onStatusChange: CollectingSignal<OnStatusChangeArgs>
  lateinit var onStatusChangeBuild: CollectingSignal<OnStatusChangeArgs2>
  lateinit var onFailure: CollectingSignal<OnFailureArgs>
  lateinit var onEnd: CollectingSignal<OnEndArgs>

  inner class CollectingSignal<T : ExternalSystemIdHolder>(private val signal: IAsyncSignal<T>) {
    // Holds events for ids that had no registered handler when they arrived; a later adviseWithId
    // for that id replays and empties its list.
    val collectedEvents: MutableMap<Long, MutableList<T>> = mutableMapOf()
    // Counts handlers registered per id through adviseWithId; while an id's count is above zero,
    // the collector stops storing its events.
    var counter: MutableMap<Long, Int> = mutableMapOf()

    init {
      // Always subscribe to signal and collect events of ids that have no handler yet
      signal.advise(serviceLifetime) {
        synchronized(this) {
          // For example, an event for id 7 with no counter entry is stored; after one adviseWithId
          // for 7 the count is 1, and later id-7 events are skipped here.
          if (counter.getOrDefault(it.id.id, 0) == 0) {
            collectedEvents.getOrPut(it.id.id) { mutableListOf() }.add(it)
          }
        }
      }
    }

    fun adviseWithId(lifetime: Lifetime, id: Long, handler: (T) -> Unit) {
      // Runs on the UI thread, under the lock the collector takes, so the flush, the counter update
      // and the new subscription happen as one step with no event slipping between them.
      application.invokeLater { synchronized(this) {
        collectedEvents.getOrPut(id) { mutableListOf() }.let {
          it.forEach(handler) // flush collected events
          it.clear()
        }

        // Raised inside the same lock as the flush, so the collector cannot store a new event
        // between the replay and this update.
        counter[id] = counter.getOrDefault(id, 0) + 1

        signal.advise(lifetime) {
          // The underlying signal carries events for every task, so this handler only receives
          // those matching its own id.
          if (it.id.id == id) handler(it)
        }

        lifetime.onTermination(ThinClientExternalSystemHostCollectingSignalHandlerRelease(this, id))
      } }
    }
  }
}
