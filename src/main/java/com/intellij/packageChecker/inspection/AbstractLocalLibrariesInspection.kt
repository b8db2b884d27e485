/*
 * Base for local inspections over build files. checkFile keeps only files that PackageService
 * treats as build files and that have a module. It passes the headless flag to the subclass's
 * collectProblemDescriptors, logs how many problems were found, and returns them.
 */
package com.intellij.packageChecker.inspection

import com.intellij.codeInspection.InspectionManager
import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.fus.PackageCheckerUsageStat
import com.intellij.packageChecker.service.HeadlessSynchronizationService
import com.intellij.packageChecker.service.PackageService
import com.intellij.psi.PsiFile

/**
 * Runs on build files only: finds the file's module and hands the file to the subclass, which
 * reports what the package checker knows about its dependencies.
 */
abstract class AbstractLocalLibrariesInspection : LocalInspectionTool() {
  abstract fun collectProblemDescriptors(
    file: PsiFile,
    project: Project,
    module: Module,
    service: PackageService,
    isHeadlessMode: Boolean
  ): MutableList<ProblemDescriptor>

  /**
   * Subclasses may override this to log differently or not at all.
   */
  open fun reportStatistics(project: Project, problemDescriptors: List<ProblemDescriptor>) {
    PackageCheckerUsageStat.localInspectionResult.log(project, problemDescriptors.size)
  }

  override fun checkFile(file: PsiFile, manager: InspectionManager, isOnTheFly: Boolean): Array<ProblemDescriptor>? {
    val project = file.project
    val service = PackageService.getInstance(project)
    // Returning null means no problems, and it skips both collection and statistics.
    if (!service.isBuildFile(file)) return null
    val module = ModuleUtilCore.findModuleForFile(file) ?: return null
    val isHeadlessMode = HeadlessSynchronizationService.getInstance(project).isHeadlessMode()
    val descriptors = collectProblemDescriptors(file, project, module, service, isHeadlessMode)
    // Logged for every checked build file, so an empty result logs a count of zero.
    reportStatistics(project, descriptors)
    return descriptors.toTypedArray()
  }
}
