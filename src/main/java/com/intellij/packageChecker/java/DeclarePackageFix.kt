/*
 * A global-inspection fix that adds the package, at its own version, as a direct dependency of the
 * problem's module. It does this through every build file provider that supports that module.
 */
package com.intellij.packageChecker.java

import com.intellij.codeInspection.CommonProblemDescriptor
import com.intellij.codeInspection.ModuleProblemDescriptor
import com.intellij.codeInspection.QuickFix
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import org.jetbrains.security.package_.Package

/** Declares [pkg] directly in the build script of the problem's module, so its version is the declared one. */
class DeclarePackageFix(private val pkg: Package) : QuickFix<CommonProblemDescriptor> {
  override fun getName(): String = PackageCheckerBundle.message("inspection.fix.declare.package", pkg.name, pkg.version)

  override fun getFamilyName(): String = PackageCheckerBundle.message("inspection.fix.declare.package.family")

  override fun applyFix(project: Project, descriptor: CommonProblemDescriptor) {
    // Only module problem descriptors are handled; for any other descriptor nothing is declared
    // and nothing is logged.
    val module = (descriptor as? ModuleProblemDescriptor)?.module ?: return
    BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(module) }.forEach { it.declarePackage(module, pkg) }
    // Logged even when no provider supports the module.
    PackageCheckerUsageStat.fixGlobal.log(project)
  }
}
