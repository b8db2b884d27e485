/*
 * Forwards the local debugger's stack frame changes to a Code With Me session model by registering
 * the current frame with its active execution stack in the host and firing the resulting id.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSessionListener
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

class FollowSessionListener(
  private val process: XDebugProcess,
  private val host: BackendDebuggerHost,
  private val info: BackendDebuggerHost.Companion.DebugProcessInfo,
) : XDebugSessionListener {
  override fun stackFrameChanged() {
    val skip = ClientFollowMeManager.x()
    if (!ClientId.isCurrentlyUnderLocalId) return

    val frame = process.session.currentStackFrame ?: return

    if (skip) return
    // If there is no suspend context or active stack, nothing is registered or fired.
    val executionStack = process.session.suspendContext?.activeExecutionStack ?: return

    val frameId = host.getOrCreateFrameId(executionStack, frame)
    info.model.changeFrame.fire(frameId)
  }
}
