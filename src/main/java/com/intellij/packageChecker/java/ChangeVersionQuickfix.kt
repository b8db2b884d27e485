/*
 * A global-inspection fix that changes a package version at module level. It handles only module
 * problem descriptors, passes the module to each build file provider that supports it, and logs
 * the global fix statistic.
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

/** Changes the version of [pkg], declared in the problem's module, to [newVersion]. */
class ChangeVersionQuickfix(private val newVersion: String, private val pkg: Package) : QuickFix<CommonProblemDescriptor> {
  override fun getName(): String = PackageCheckerBundle.message("inspection.fix.update.version", pkg.name, newVersion)

  override fun getFamilyName(): String = PackageCheckerBundle.message("inspection.fix.update.version.family")

  override fun applyFix(project: Project, descriptor: CommonProblemDescriptor) {
    // Other descriptor kinds carry no module, so the fix returns without any change or logged
    // statistic.
    val module = (descriptor as? ModuleProblemDescriptor)?.module ?: return
    BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(module) }.forEach { it.updatePackageDeclaration(module, pkg, newVersion) }
    PackageCheckerUsageStat.fixGlobal.log(project)
  }
}
