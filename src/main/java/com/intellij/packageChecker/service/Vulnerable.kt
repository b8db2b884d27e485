/*
 * Represents a package found vulnerable at a given check time, and derives how loudly an
 * inspection should flag it. The highest CVSS score among the package's vulnerabilities becomes a
 * severity, and that severity chooses the highlight type. Equality and hashing both use only the
 * wrapped package.
 */
package com.intellij.packageChecker.service

import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.packageChecker.model.SeverityFactory
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.problems.vulnerabilities.Severity
import java.util.Date

data class Vulnerable(
  val vulnerablePackage: VulnerablePackage,
  override val checkTime: Date,
) : Checked(vulnerablePackage.pkg, checkTime) {
  // Equality deliberately ignores the check time
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false
    other as Vulnerable
    return vulnerablePackage == other.vulnerablePackage
  }

  /**
   * Computed once on first use and then cached; expects at least one vulnerability, since maxOf
   * has no result for an empty list.
   */
  val maxSeverity by lazy { vulnerablePackage.vulnerabilities.maxOf { it.cvssScore }.let { SeverityFactory.fromScore(it) } }

  val problemHighlightType by lazy {
    // Low and Medium share the weak level, so only High and Critical raise the highlight.
    when (maxSeverity.type) {
      Severity.Type.Low, Severity.Type.Medium -> ProblemHighlightType.WEAK_WARNING
      Severity.Type.High -> ProblemHighlightType.WARNING
      Severity.Type.Critical -> ProblemHighlightType.ERROR
    }
  }

  /**
   * Kept in step with equals so equal instances land in the same hash bucket.
   */
  override fun hashCode(): Int = vulnerablePackage.hashCode()

  /**
   * Forwards to the top-level overload, passing this instance's package.
   */
  fun generateInspectionMessage(property: String, safeVersion: String? = null): String =
    generateInspectionMessage(vulnerablePackage, property, safeVersion)
}
