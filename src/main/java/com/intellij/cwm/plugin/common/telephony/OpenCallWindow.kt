/*
 * Invoking it opens the call window for the wrapped session's project.
 */
package com.intellij.cwm.plugin.common.telephony

internal class OpenCallWindow(
  private val telephonySession: TelephonySession,
) {
  suspend operator fun invoke() {
    OpenCallWindowAction.openCallWindow(telephonySession.project)
  }
}
