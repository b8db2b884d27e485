/*
 * Flags declared dependencies of a build file that the package checker marks as malicious. The
 * shared descriptor builder turns each hit into a problem descriptor. It checks only direct
 * declarations and applies no ignore settings.
 */
package com.intellij.packageChecker.inspection

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.inspection.problemDescriptor.LocalProblemDescriptorBuilder
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.PackageService
import com.intellij.psi.PsiFile

class MaliciousLibrariesLocalInspection : AbstractLocalLibrariesInspection() {

  /**
   * The module model id may be null when the file is no known module build file, and it is passed
   * to the builder unchanged.
   */
  override fun collectProblemDescriptors(file: PsiFile, project: Project, module: Module, service: PackageService, isHeadlessMode: Boolean): MutableList<ProblemDescriptor> {
    val declaredDependencies = getDeclaredDependencies(file, service)
    val packageChecker = PackageChecker.getInstance(project)
    val malicious = findMaliciousPackages(declaredDependencies, packageChecker)
    val moduleModelId = getModuleId(file, project)

    return LocalProblemDescriptorBuilder(file, declaredDependencies, service, isHeadlessMode, module, moduleModelId, shortName).descriptorsForMalicious(malicious)
  }

  /**
   * Left empty, so malicious findings send no statistics.
   */
  override fun reportStatistics(project: Project, problemDescriptors: List<ProblemDescriptor>) {}
}
