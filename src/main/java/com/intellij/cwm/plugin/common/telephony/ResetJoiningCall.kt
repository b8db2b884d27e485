/*
 * When joiningCall is true, sets conferenceJoined and then joiningCall to false; otherwise it
 * leaves both unchanged.
 */
package com.intellij.cwm.plugin.common.telephony

internal class ResetJoiningCall(
  private val telephonySession: TelephonySession,
) {
  suspend operator fun invoke() {
    if (telephonySession.joiningCall.value) {
      telephonySession.conferenceJoined.set(false)
      telephonySession.joiningCall.set(false)
    }
  }
}
