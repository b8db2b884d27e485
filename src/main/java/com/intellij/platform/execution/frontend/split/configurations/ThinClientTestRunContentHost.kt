/*
 * Buffers test events that arrive over the protocol, one queue per execution id, and replays them
 * to a consumer on a background thread. The nested Listener subscribes to each
 * TestsRunContentModel's testEvent and puts every event into the queue for its executionId.
 * readEvents drains that same queue until a lifetime ends, then drops it from the map. Both sides
 * reach the queue through getEventsQueue, which creates it lazily, so events put before a reader
 * starts are kept for it.
 */
package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.TestsModel
import com.jetbrains.codeWithMe.model.TestsRunContentModel
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@Service(Service.Level.PROJECT)
internal class ThinClientTestRunContentHost(val project: Project) {

  class Listener : SolutionExtListener<TestsRunContentModel> {
    override fun extensionCreated(lifetime: Lifetime, session: ClientProjectSession, model: TestsRunContentModel) {
      val instance = getInstance(session.project)
      // The queue is created with no set capacity, so put does not wait inside the protocol
      // callback.
      model.testEvent.advise(lifetime) { event -> instance.getEventsQueue(event.executionId).put(event) }
    }
  }

  /**
   * Wrapped in a synchronized map because the reader thread removes entries while other threads
   * may be adding them.
   */
  private val events: MutableMap<Long, LinkedBlockingQueue<TestsModel>> = Collections.synchronizedMap(HashMap())

  /**
   * computeIfAbsent on the synchronized map runs under its lock, so the listener and a reader
   * asking for the same id get the same queue.
   */
  fun getEventsQueue(executionId: Long): LinkedBlockingQueue<TestsModel> =
    events.computeIfAbsent(executionId) { LinkedBlockingQueue() }

  /**
   * Hands the events of [executionId] to [handler] in arrival order, on a thread of its own, until
   * [lifetime] ends; the events queued by then are handed on too, and the queue is then dropped.
   */
  fun readEvents(executionId: Long, lifetime: Lifetime, handler: (TestsModel) -> Unit) {
    val queue = getEventsQueue(executionId)
    thread(isDaemon = true, name = "Test events of $executionId") {
      // Polls with a 50 ms timeout instead of blocking, so the loop rechecks lifetime.isAlive at
      // least that often; a timed-out poll yields null and is skipped.
      while (lifetime.isAlive) queue.poll(50, TimeUnit.MILLISECONDS)?.let(handler)
      // Once the lifetime has ended, drains whatever is still queued without waiting and stops at
      // the first empty poll.
      generateSequence { queue.poll() }.forEach(handler)
      // Drops the map entry; an event arriving for this id afterwards lands in a fresh queue
      // created by getEventsQueue.
      forget(executionId)
    }
  }

  fun forget(runModelExecutionId: Long) {
    events.remove(runModelExecutionId)
  }

  companion object {
    private val logger = Logger.getInstance(ThinClientTestRunContentHost::class.java)

    /**
     * Looks up the project-level service and falls through to serviceNotFoundError when none is
     * registered, so callers never see null.
     */
    fun getInstance(project: Project): ThinClientTestRunContentHost =
      project.getService(ThinClientTestRunContentHost::class.java)
      ?: serviceNotFoundError(project, ThinClientTestRunContentHost::class.java)
  }
}
