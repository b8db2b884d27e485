/*
 * When CWMAction.getUserManagers() returns null, it refreshes every toolbar at once and again on
 * each change of the conference, microphone, camera or screen-sharing state. In every case it
 * refreshes on joiningCall changes. All subscriptions end with the session lifetime passed in.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.telephony.TelephonySession
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

internal class CodeWithMeTelephonyListenerSubscriptions(
  private val lifetime: Lifetime,
  private val session: TelephonySession
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    if (CWMAction.getUserManagers() == null) {
      updateAllToolbars(lifetime)

      session.conferenceJoined.advise(lifetime) {
        updateAllToolbars(lifetime)
      }

      session.microphoneEnabled.advise(lifetime) {
        updateAllToolbars(lifetime)
      }

      session.cameraEnabled.advise(lifetime) {
        updateAllToolbars(lifetime)
      }

      session.screenSharingEnabled.advise(lifetime) {
        updateAllToolbars(lifetime)
      }
    }

    session.joiningCall.advise(lifetime) {
      updateAllToolbars(lifetime)
    }
  }
}
