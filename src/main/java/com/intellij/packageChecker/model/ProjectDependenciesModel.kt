/*
 * Declares the dependency model contract. The simplified part gives modules as a state flow,
 * declarations per file or module, library dependencies and refresh. Each build system's model
 * adds support checks for a project, a file and a module, and registers under a project extension
 * point.
 */
package com.intellij.packageChecker.model

import com.intellij.openapi.extensions.ProjectExtensionPointName
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.StateFlow

/**
 * What the project-wide dependency model offers its users.
 */
interface ProjectDependenciesModelSimplified {
  /**
   * In ProjectDependenciesModelBase this is null until the first module set is built.
   */
  val modules: StateFlow<Set<ModuleModel>?>
  fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration>
  fun declaredDependencies(module: Module): List<PackageDeclaration>
  fun libraryDependencies(module: Module): List<LibraryDependency>
  fun refresh()
  fun refresh(project: Project)
}

/**
 * One build system's dependency model, registered per project through [EP_NAME].
 */
interface ProjectDependenciesModel : ProjectDependenciesModelSimplified {
  fun supports(project: Project): Boolean
  fun supports(psiFile: PsiFile): Boolean
  fun supports(module: Module): Boolean

  companion object {
    val EP_NAME: ProjectExtensionPointName<ProjectDependenciesModel> =
      ProjectExtensionPointName("com.intellij.packageChecker.projectDependenciesModel")
  }
}
