package com.intellij.packageChecker.model

import org.jetbrains.security.problems.vulnerabilities.Severity

/**
 * Maps a CVSS score to its severity band.
 */
object SeverityFactory {
  fun fromScore(score: Float): Severity = Severity(
    when {
      score >= 9.0f -> Severity.Type.Critical
      score >= 7.0f -> Severity.Type.High
      score >= 4.0f -> Severity.Type.Medium
      else -> Severity.Type.Low
    },
    score
  )
}
