/*
 * Holds the outcome of a vulnerable API check: a verdict, the optional package and navigation
 * target, and the vulnerability details.
 */
package com.intellij.packageChecker.service

import com.intellij.pom.Navigatable
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

data class VulnerableApiCallResult(
  val isVulnerable: Boolean,
  val pkg: Package?,
  val navigatable: Navigatable?,
  val vulnerabilityInfo: List<Vulnerability>,
)
