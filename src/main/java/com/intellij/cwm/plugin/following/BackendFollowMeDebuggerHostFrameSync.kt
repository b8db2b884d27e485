package com.intellij.cwm.plugin.following

import com.jetbrains.codeWithMe.model.CodeWithMeDebuggerSessionModel
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

/**
 * Mirrors a frame change of a [whomHost] session into the [whoSession] model: the frame is looked up
 * by its id in [whomHost], registered in [whoHost] and the resulting id is fired to
 * [CodeWithMeDebuggerSessionModel.changeFrame].
 */
internal class BackendFollowMeDebuggerHostFrameSync(
  private val whomHost: BackendDebuggerHost,
  private val whoHost: BackendDebuggerHost,
  private val whoSession: CodeWithMeDebuggerSessionModel
) : (Int) -> Unit {
  override fun invoke(whomFrameId: Int) {
    if (ClientFollowMeManager.x()) return
    val whomFrame = whomHost.tryGetFrameById(whomFrameId) ?: return
    val frameId = whoHost.getOrCreateFrameId(null, whomFrame)

    whoSession.changeFrame.fire(frameId)
  }
}
