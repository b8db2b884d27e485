/*
 * Packages getDeclaredDependencies for one build file as a no-argument function that returns each
 * declared Package mapped to its declaration in that file.
 */
package com.intellij.packageChecker.actions

import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.inspection.getDeclaredDependencies
import com.intellij.packageChecker.service.PackageService
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package

internal class MaliciousPackageCheckinHandlerDeclaredDependenciesLookup(
  private val buildFile: PsiFile,
  private val packageService: PackageService,
) : () -> Map<Package, PackageDeclaration> {
  /**
   * The map is recomputed on every call; nothing is cached.
   */
  override fun invoke(): Map<Package, PackageDeclaration> =
    getDeclaredDependencies(buildFile, packageService)
}
