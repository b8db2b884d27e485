/*
 * Packages the malicious-package search as a no-argument function over a fixed map of declared
 * dependencies.
 */
package com.intellij.packageChecker.actions

import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.inspection.findMaliciousPackages
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageChecker
import org.jetbrains.security.package_.Package

internal class MaliciousPackageCheckinHandlerMaliciousPackagesLookup(
  private val handler: MaliciousPackageCheckinHandler,
  private val declaredDependencies: Map<Package, PackageDeclaration>,
) : () -> List<Malicious> {
  override fun invoke(): List<Malicious> {
    // The checker is looked up from the handler's project on each call rather than held, then
    // passed with the dependencies to findMaliciousPackages.
    val packageChecker = PackageChecker.getInstance(handler.project)
    return findMaliciousPackages(declaredDependencies, packageChecker)
  }
}
