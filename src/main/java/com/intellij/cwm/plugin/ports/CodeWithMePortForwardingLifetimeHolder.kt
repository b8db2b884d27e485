/*
 * Keeps a per-session lifetime nested in the project service's lifetime. sessionCreated opens one
 * and subscribes an execution listener bound to it, and sessionEnded terminates it, which also
 * closes that message bus connection.
 */
package com.intellij.cwm.plugin.ports

import com.intellij.execution.ExecutionManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.platform.util.idea.LifetimedService
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
@Service(Service.Level.PROJECT)
class CodeWithMePortForwardingLifetimeHolder(val project: Project) : LifetimedService() {
  /**
   * Nested under serviceLifetime, so disposing the service also terminates it.
   */
  private var sessionLifetime = serviceLifetime.createNested()

  fun sessionEnded() {
    sessionLifetime.terminate()
  }

  fun sessionCreated() {
    sessionLifetime = serviceLifetime.createNested()

    project.messageBus.connect(sessionLifetime.createNestedDisposable()).subscribe(
      ExecutionManager.EXECUTION_TOPIC,
      CodeWithMePortForwardingProjectExecutionListener(sessionLifetime, project)
    )
  }
}
