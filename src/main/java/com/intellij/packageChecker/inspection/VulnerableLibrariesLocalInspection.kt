/*
 * Reports vulnerable declared and transitively imported dependencies of a build file, and lets
 * users suppress chosen package and module pairs. Ignore entries live in three parallel lists,
 * edited through the options table or by ignoreVulnerability. That method also restarts
 * highlighting and refreshes the dependency model so a change shows at once.
 * collectProblemDescriptors filters packages through isPackageIgnored, asks the package checker
 * for their status, and hands Vulnerable results to the shared descriptor builder.
 */
package com.intellij.packageChecker.inspection

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer
import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.codeInspection.options.OptPane
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.matchCoordinates
import com.intellij.packageChecker.inspection.problemDescriptor.LocalProblemDescriptorBuilder
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.PackageService
import com.intellij.packageChecker.service.Vulnerable
import com.intellij.packageChecker.service.isPackageIgnored
import com.intellij.psi.PsiFile
import com.intellij.util.concurrency.annotations.RequiresEdt
import org.jetbrains.security.package_.Package

class VulnerableLibrariesLocalInspection : AbstractLocalLibrariesInspection() {
  /**
   * Master switch: while false, isIgnorable returns false whatever the lists hold.
   */
  @JvmField
  var isIgnoringEnabled = false
  @JvmField
  var ignoredModules = mutableListOf<String>()
  @JvmField
  var ignoredPackages = mutableListOf<String>()
  @JvmField
  var ignoredReasons = mutableListOf<String>()

  override fun runForWholeFile(): Boolean = true

  /**
   * The property strings in the checkbox and columns must match the field names above, because the
   * pane binds to the fields by those names.
   */
  override fun getOptionsPane(): OptPane = OptPane.pane(
    OptPane.checkbox("isIgnoringEnabled", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.isIgnoringEnabled")),
    OptPane.table(
      PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.title"),
      OptPane.column("ignoredModules", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.moduleColumn")),
      OptPane.column("ignoredPackages", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.packageColumn")),
      OptPane.column("ignoredReasons", PackageCheckerBundle.message("ignoreVulnerabilities.optionPane.reasonColumn"))
    )
  )

  /**
   * Changes the inspection's settings, so it runs on the event dispatch thread inside a write
   * action.
   */
  @RequiresEdt
  fun ignoreVulnerability(project: Project, pkg: Package, moduleName: String, reason: String) {
    ApplicationManager.getApplication().runWriteAction {
      // The switch turns on even when the entry already exists.
      isIgnoringEnabled = true
      // Duplicates are skipped, and only a new entry triggers re-highlighting and a model refresh.
      if (!isIgnorable(pkg, moduleName)) {
        ignoredModules.add(moduleName)
        ignoredPackages.add(pkg.searchCoordinates)
        ignoredReasons.add(reason)
        DaemonCodeAnalyzer.getInstance(project).restart()
        project.service<ProjectDependenciesModelImpl>().refresh(project)
      }
    }
  }

  /**
   * True only when one index holds this module name in ignoredModules and this package's search
   * coordinates in ignoredPackages. For modules [a, b, a] and packages [x, y, z], package z in
   * module a matches at index 2, but z in module b does not.
   */
  fun isIgnorable(pkg: Package, moduleName: String) = isIgnoringEnabled &&
                                                      ignoredModules.withIndex()
                                                        .filter { it.value == moduleName }
                                                        .map { it.index }
                                                        .let { indices -> ignoredPackages.filterIndexed { index, s -> index in indices && s == pkg.searchCoordinates } }
                                                        .any()

  override fun collectProblemDescriptors(
    file: PsiFile,
    project: Project,
    module: Module,
    service: PackageService,
    isHeadlessMode: Boolean
  ): MutableList<ProblemDescriptor> {
    // Ignored declared packages are removed before the map is built, so they are neither reported
    // nor passed to the builder.
    val declaredDependencies = service.declaredDependencies(file)
      .filterNot { isPackageIgnored(project, it.pkg, module.name) }
      .associateBy { it.pkg }
    // An imported package is dropped when its match coordinates equal those of a remaining
    // declared package, and the rest count as transitive. The declared coordinate list is rebuilt
    // for each imported package.
    val transitiveDependencies = service.importedDependencies(file).toSet()
      .filter { imported -> imported.matchCoordinates() !in declaredDependencies.keys.map { it.matchCoordinates() } }
      .filter { imported -> !isPackageIgnored(project, imported, module.name) }

    val packageChecker = PackageChecker.getInstance(project)
    // Packages with any status other than Vulnerable are skipped.
    val vulnerable = (declaredDependencies.keys + transitiveDependencies)
      .mapNotNull { packageChecker.packageStatus(it) as? Vulnerable }
    // Same lookup as getModuleId: null if the model has no module with this build file.
    val modulesValue = ProjectDependenciesModelImpl.getInstance(project).modules.value
    val moduleModelId = modulesValue?.find { it.buildFile == file.virtualFile }?.id

    return LocalProblemDescriptorBuilder(file, declaredDependencies, service, isHeadlessMode, module, moduleModelId, shortName)
      .descriptors(vulnerable)
  }
}
