package com.intellij.packageChecker.inspection.problemDescriptor

import org.jetbrains.security.VulnerablePackage

/** What identifies a vulnerable-package problem across headless runs: the package and its vulnerabilities. */
fun VulnerablePackage.asFingerprintData(): String =
  "${pkg.searchCoordinates}:${vulnerabilities.map { it.cve }.sorted().joinToString(",")}"
