package com.intellij.packageChecker.toolwindow.preview

import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/** Direct vulnerabilities of a popup: the highest score first. */
internal class PackageHtmlRendererDirectVulnerabilitiesOrder<T : Vulnerability> : Comparator<T> {
  override fun compare(a: T, b: T): Int = b.cvssScore.compareTo(a.cvssScore)
}

/** Transitive vulnerabilities of a popup: the highest score first. */
internal class PackageHtmlRendererTransitiveVulnerabilitiesOrder<T : Vulnerability> : Comparator<T> {
  override fun compare(a: T, b: T): Int = b.cvssScore.compareTo(a.cvssScore)
}

/** Risks of a malicious package: the highest score first. */
internal class PackageHtmlRendererMaliciousRisksOrder<T : Vulnerability> : Comparator<T> {
  override fun compare(a: T, b: T): Int = b.cvssScore.compareTo(a.cvssScore)
}
