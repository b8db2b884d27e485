/*
 * Keeps a user circle's telephony indicator in step with call state. On each invocation with
 * properties, it subscribes to four call flags for the given lifetime. Each time a flag changes,
 * it asks the owner to recompute the state and pushes that state to the owner's view.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.TelephonyProperties
import com.jetbrains.rd.util.lifetime.Lifetime

internal class RdNewUiUserCircleTelephonyListener(
  private val project: Project,
  private val owner: RdNewUiUserCircle,
  private val lifetime: Lifetime
) : (TelephonyProperties?) -> Unit {
  override fun invoke(telephonyProperties: TelephonyProperties?) {
    val manager = TelephonyManager.getInstance(project)
    // If the manager reports that a call can be joined, or no properties are given, the indicator
    // is cleared with null and no subscriptions are made.
    if (manager.canJoinCall() || telephonyProperties == null) {
      owner.view.setTelephonyState(null)
      return
    }
    // Refresh the telephony state whenever any of the call properties changes
    telephonyProperties.isJoinedToCall.advise(lifetime) {
      owner.view.setTelephonyState(owner.getState(telephonyProperties))
    }
    telephonyProperties.isMicrophoneEnabled.advise(lifetime) {
      owner.view.setTelephonyState(owner.getState(telephonyProperties))
    }
    telephonyProperties.isCameraEnabled.advise(lifetime) {
      owner.view.setTelephonyState(owner.getState(telephonyProperties))
    }
    telephonyProperties.isSharingEnabled.advise(lifetime) {
      owner.view.setTelephonyState(owner.getState(telephonyProperties))
    }
  }
}
