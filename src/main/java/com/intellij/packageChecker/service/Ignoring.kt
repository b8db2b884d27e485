package com.intellij.packageChecker.service

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import com.intellij.packageChecker.inspection.VulnerableLibrariesLocalInspection
import com.intellij.profile.codeInspection.InspectionProjectProfileManager
import java.util.function.Supplier
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.Package

/** Why a user ignores a package's vulnerabilities. */
enum class IgnoreReason(val title: Supplier<String>) {
  NOT_EXPLOITABLE(PackageCheckerBundle.messagePointer("ignoreVulnerabilities.reason.notExploitable")),
  IN_PROGRESS(PackageCheckerBundle.messagePointer("ignoreVulnerabilities.reason.inProgress")),
  FIXED_IN_BRANCH(PackageCheckerBundle.messagePointer("ignoreVulnerabilities.reason.fixedInBranch")),
  OTHER(PackageCheckerBundle.messagePointer("ignoreVulnerabilities.reason.other")),
}

private const val VULNERABLE_LIBRARIES_SHORT_NAME = "VulnerableLibrariesLocal"

private fun vulnerableLibrariesInspection(project: Project): VulnerableLibrariesLocalInspection? =
  InspectionProjectProfileManager.getInstance(project).currentProfile
    .getUnwrappedTool(VULNERABLE_LIBRARIES_SHORT_NAME, null) as? VulnerableLibrariesLocalInspection

/** Whether the project's inspection profile ignores [pkg] in [module]. */
fun isPackageIgnored(project: Project, pkg: Package, module: String): Boolean =
  vulnerableLibrariesInspection(project)?.isIgnorable(pkg, module) ?: false

@JvmName("isPackageIgnoredInProject")
fun Project.isPackageIgnored(pkg: Package, module: String): Boolean = isPackageIgnored(this, pkg, module)

/** Adds [pkg] in [module] to the profile's ignore list with [reason]. */
fun ignoreVulnerability(project: Project, pkg: Package, module: String, reason: String) {
  val tool = vulnerableLibrariesInspection(project) ?: return
  tool.ignoreVulnerability(project, pkg, module, reason)
  val reasonName = IgnoreReason.entries.find { it.title.get() == reason } ?: IgnoreReason.OTHER
  PackageCheckerUsageStat.dependencyIsIgnored.log(project, reasonName.name)
}

/**
 * [generateInspectionMessage] of this package; given [moduleName] and [packageTree] (headless runs), the message also
 * names the module and the package's dependency tree.
 */
fun VulnerablePackage.generateInspectionMessage(property: String, safeVersion: String?, moduleName: String? = null, packageTree: String? = null): String {
  val message = generateInspectionMessage(this, property, safeVersion)
  if (moduleName == null || packageTree == null) return message
  return "$message " + PackageCheckerBundle.message("inspection.headless.details", moduleName, packageTree.lines().filter { it.isNotBlank() }.joinToString(" "))
}

/**
 * Fills the bundle template [property] with the package, its vulnerabilities and, when known, the
 * version to upgrade to.
 */
fun generateInspectionMessage(vulnerablePackage: VulnerablePackage, property: String, safeVersion: String?): String {
  val vulnerabilities = vulnerablePackage.vulnerabilities
  val upgrade = safeVersion?.let { PackageCheckerBundle.message("inspection.safe.version", it) }.orEmpty()
  return PackageCheckerBundle.message(
    property,
    vulnerablePackage.pkg.humanReadableCoordinates,
    vulnerabilities.size,
    vulnerabilities.joinToString(", ") { it.cve },
    upgrade
  ).trim()
}
