/*
 * Declares the usage-statistics event group for the package checker. It registers counter events
 * for inspection runs and result counts, fixes, info views, tab selection, ignored dependencies,
 * dependency collection timing and supported build models. Callers log through the public event
 * properties, and the statistics framework reads the group via getGroup.
 */
package com.intellij.packageChecker.fus

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object PackageCheckerUsageStat : CounterUsagesCollector() {
  override fun getGroup() = GROUP

  /**
   * Declared before the event properties because each of them registers on it during object
   * initialization; moving it below them would leave it null when they run.
   */
  private val GROUP = EventLogGroup("vulnerability.package.checker", 7)

  val runGlobalInspection = GROUP.registerEvent("runGlobal")
  val globalInspectionResult = GROUP.registerEvent("globalResult", EventFields.Count)
  val localInspectionResult = GROUP.registerEvent("localResult", EventFields.Count)
  val localPathInspectionResult = GROUP.registerEvent("localPathResult", EventFields.Count)

  val fixLocal = GROUP.registerEvent("fixLocal")

  val fixGlobal = GROUP.registerEvent("fixGlobal")

  val showInfo = GROUP.registerEvent("showInfo")

  val navigateInfo = GROUP.registerEvent("navigateInfo")

  val problemTabSelected = GROUP.registerEvent("problemTabSelected")

  val dependencyIsIgnored =
    GROUP.registerEvent(
      "dependencyIsIgnored",
      EventFields.String("ignoreReason", listOf("NOT_EXPLOITABLE", "IN_PROGRESS", "FIXED_IN_BRANCH", "OTHER"))
    )

  val collectDeclaredDependencies =
    GROUP.registerEvent(
      "collectDeclaredDependencies",
      EventFields.Count,
      EventFields.DurationMs
    )

  val supportedBuildModel =
    GROUP.registerEvent(
      "supportedBuildModel",
      EventFields.Class("buildModel")
    )
}
