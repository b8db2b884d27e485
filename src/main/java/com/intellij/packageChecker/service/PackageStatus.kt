package com.intellij.packageChecker.service

import com.intellij.packageChecker.model.SeverityFactory
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.Package
import java.util.Date

/**
 * What is known about a package's vulnerabilities.
 */
sealed class PackageStatus(open val pkg: Package)

/** A status the server answered at [checkTime]. */
sealed class Checked(pkg: Package, open val checkTime: Date) : PackageStatus(pkg)

data class Safe(override val pkg: Package, override val checkTime: Date) : Checked(pkg, checkTime)

data class MaliciousPackage(val vulnerablePackage: VulnerablePackage)

data class Malicious(val maliciousPackage: MaliciousPackage, override val checkTime: Date) :
  Checked(maliciousPackage.vulnerablePackage.pkg, checkTime) {
  /** The worst reported risk; a malicious package without scored risks counts as critical. */
  val maxSeverity by lazy {
    SeverityFactory.fromScore(maliciousPackage.vulnerablePackage.vulnerabilities.maxOfOrNull { it.cvssScore } ?: 10f)
  }
}

data class Unchecked(override val pkg: Package) : PackageStatus(pkg)

data class Checking(override val pkg: Package) : PackageStatus(pkg)

data class Error(override val pkg: Package, val message: String? = null) : PackageStatus(pkg)

data class CorrectnessError(override val pkg: Package, val message: String? = null) : PackageStatus(pkg)
