/*
 * Returns the value of every CommonNotifications.DisplayId entry, in declaration order, as this
 * holder's balloon ids.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String?> {
    return CommonNotifications.DisplayId.entries.map { it.value }
  }
}
