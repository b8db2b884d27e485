/*
 * Reports the value of every CWMHostNotifications.DisplayId entry as this holder's list of balloon
 * ids.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): MutableList<String> {
    return CWMHostNotifications.DisplayId.entries
      .mapTo(ArrayList(CWMHostNotifications.DisplayId.entries.size)) { it.value }
  }
}
