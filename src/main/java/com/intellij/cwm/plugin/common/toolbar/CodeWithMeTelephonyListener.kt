package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.telephony.TelephonyListener
import com.intellij.cwm.plugin.common.telephony.TelephonySession
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.util.lifetime.Lifetime

/** Refreshes the toolbars while a call runs, whenever its state changes. */
class CodeWithMeTelephonyListener : TelephonyListener {
  override fun telephonySessionCreated(session: TelephonySession, lifetime: Lifetime) {
    lifetime.launchOnUi(block = CodeWithMeTelephonyListenerSubscriptions(lifetime, session))
  }
}
