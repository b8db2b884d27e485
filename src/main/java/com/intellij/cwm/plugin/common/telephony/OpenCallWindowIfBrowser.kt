/*
 * Opens the call window for the session's project only when the call is in a browser; otherwise it
 * returns without doing anything.
 */
package com.intellij.cwm.plugin.common.telephony

internal class OpenCallWindowIfBrowser(
  private val telephonySession: TelephonySession,
) {
  suspend operator fun invoke() {
    if (!telephonySession.isCallInBrowser.value) return
    OpenCallWindowAction.openCallWindow(telephonySession.project)
  }
}
