// Stand-in for the host platform's statistics extension that lists a plug-in's notification ids.
package com.intellij.internal.statistic.collectors.fus.ui

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String?>
}
