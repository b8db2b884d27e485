/*
 * Builds problem descriptors for a build file from package statuses. descriptors splits vulnerable
 * statuses by whether the file declares the package. A direct package is reported on its own
 * declaration, with an update fix when a new version is known. A transitive package is reported on
 * a declared root found through the build file providers. descriptorsForMalicious reports declared
 * malicious packages as errors. UpdatePackageVersionFix applies a version change through each
 * provider supporting the file.
 */
package com.intellij.packageChecker.inspection.problemDescriptor

import com.intellij.codeInspection.LocalQuickFix
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.ProblemDescriptorBase
import com.intellij.codeInspection.ProblemHighlightType
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageService
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.packageChecker.toolwindow.preview.PackageHtmlRenderer
import com.intellij.psi.PsiFile
import kotlinx.html.span
import kotlinx.html.stream.createHTML
import org.jetbrains.security.package_.Package

/**
 * Turns package statuses into problems on the declarations of a build file. A vulnerable declared
 * package is reported on its declaration; a vulnerable transitive package on the declaration of
 * a root that brings it in.
 */
class LocalProblemDescriptorBuilder(
  private val file: PsiFile,
  private val declaredDependencies: Map<Package, PackageDeclaration>,
  private val service: PackageService,
  private val isHeadlessMode: Boolean,
  private val module: Module,
  private val moduleModelId: String?,
  private val shortName: String,
) {
  /**
   * Read once at construction; update fixes are offered only when the service supports them for
   * this module.
   */
  private val supportsFixes = service.supportsFixes(module)

  fun descriptors(vulnerable: List<Vulnerable>): MutableList<ProblemDescriptor> {
    // A status counts as direct only when its package is a key of the declared map.
    val (direct, transitive) = vulnerable.partition { it.pkg in declaredDependencies }
    val result = direct.mapTo(mutableListOf()) { status ->
      val safeVersion = status.vulnerablePackage.callToAction?.newVersion?.value
      // If there is no new version, or fixes are not supported, the list is empty.
      val fixes = listOfNotNull(safeVersion?.takeIf { supportsFixes }?.let { UpdatePackageVersionFix(status.pkg, it) })
      // getValue cannot fail here because partition kept only declared packages. The popup gets
      // the package in its direct slot and null in the transitive one.
      descriptor(declaredDependencies.getValue(status.pkg), status.generateInspectionMessage("inspection.template", safeVersion),
                 status.problemHighlightType, PackageHtmlRenderer.getLocalInspectionPopup(status.vulnerablePackage, null, shortName, moduleModelId),
                 fixes)
    }
    if (transitive.isNotEmpty()) {
      // Roots are computed only when a transitive status exists, because that asks every
      // supporting provider.
      val roots = rootsOfFile()
      for (status in transitive) {
        // The first root declared in this file hosts the problem; a package with no declared root
        // gets no problem. Example: with roots {c: [a, b]} and only b declared, c's problem goes
        // on b.
        val declaration = roots[status.pkg]?.firstNotNullOfOrNull { declaredDependencies[it] } ?: continue
        result += descriptor(declaration, status.generateInspectionMessage("inspection.template"), status.problemHighlightType,
                             PackageHtmlRenderer.getLocalInspectionPopup(null, status.vulnerablePackage, shortName, moduleModelId),
                             emptyList())
      }
    }
    return result
  }

  /**
   * Malicious packages not declared in this file are skipped, and no fix is offered.
   */
  fun descriptorsForMalicious(malicious: List<Malicious>): MutableList<ProblemDescriptor> =
    malicious.mapNotNullTo(mutableListOf()) { status ->
      val declaration = declaredDependencies[status.pkg] ?: return@mapNotNullTo null
      descriptor(declaration, PackageCheckerBundle.message("malicious.inspection.message", status.pkg.humanReadableCoordinates),
                 ProblemHighlightType.ERROR, PackageHtmlRenderer.getMaliciousInspectionPopup(status, shortName, moduleModelId), emptyList())
    }

  /** The declared roots of each package the file brings in, as the file's build file providers know them. */
  private fun rootsOfFile(): Map<Package, List<Package>> =
    BuildFileProvider.EP_NAME.getExtensions(file.project).filter { it.supports(file) }
      .fold(emptyMap()) { roots, provider -> roots + provider.getRoots(file, declaredDependencies.keys.toList()) }

  /** The tooltip is the popup led by the problem's message. */
  private fun descriptor(declaration: PackageDeclaration, message: String, highlightType: ProblemHighlightType,
                         popup: String, fixes: List<LocalQuickFix>): ProblemDescriptor {
    // kotlinx.html escapes the message, which becomes the first paragraph of the popup body. A
    // popup without a <body> tag is used unchanged.
    val tooltip = popup.replaceFirst("<body>", "<body><p>${createHTML(false).span { +message }}</p>")
    return ProblemDescriptorBase(declaration.psiElement, message, fixes.toTypedArray(), highlightType, declaration.textRange, tooltip)
  }
}

/**
 * Changes the declared version of [pkg] to [version] in the build file of the problem.
 */
class UpdatePackageVersionFix(private val pkg: Package, private val version: String) : LocalQuickFix {
  override fun getName(): String = PackageCheckerBundle.message("inspection.fix.update.version", pkg.name, version)

  override fun getFamilyName(): String = PackageCheckerBundle.message("inspection.fix.update.version.family")

  override fun applyFix(project: Project, descriptor: ProblemDescriptor) {
    val file = descriptor.psiElement?.containingFile ?: return
    BuildFileProvider.EP_NAME.getExtensions(project).filter { it.supports(file) }.forEach {
      // Every supporting provider applies the update, so a file handled by two providers is edited
      // by both.
      it.updatePackageDeclaration(file, pkg, version)
    }
    PackageCheckerUsageStat.fixLocal.log(project)
  }
}
