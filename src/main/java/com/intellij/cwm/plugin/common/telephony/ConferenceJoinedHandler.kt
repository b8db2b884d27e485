package com.intellij.cwm.plugin.common.telephony

internal class ConferenceJoinedHandler(private val parsedJitsiEvent: JitsiEvent, private val telephonySession: TelephonySession) {
  operator fun invoke() {
    // The event's message carries a boolean flag marking a call held in the browser
    if (parsedJitsiEvent.parameters.message.toBoolean()) {
      telephonySession.isCallInBrowser.set(true)
    }

    telephonySession.conferenceJoined.set(true)
    telephonySession.joiningCall.set(false)
  }
}
