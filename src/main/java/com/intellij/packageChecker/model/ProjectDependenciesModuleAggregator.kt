/*
 * Combines every registered dependency model that supports the project into one view: their
 * modules merge into one set, and each query or refresh goes to the models that support the file
 * or module. The model list is read from the extension point on each call, but the module flow is
 * built once, at construction.
 */
package com.intellij.packageChecker.model

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn

/**
 * Merges the modules of every registered dependency model that supports the project.
 */
class ProjectDependenciesModuleAggregator(private val project: Project, scope: CoroutineScope) : ProjectDependenciesModelSimplified {
  private val models: List<ProjectDependenciesModel>
    get() = ProjectDependenciesModel.EP_NAME.getExtensions(project).filter { it.supports(project) }

  /**
   * A module set that a model has not built yet counts as empty, and with no models the flow is a
   * constant empty set. Eagerly starts collecting in the given scope right away.
   */
  override val modules: StateFlow<Set<ModuleModel>> = models.map { it.modules }.let { flows ->
    if (flows.isEmpty()) flowOf(emptySet<ModuleModel>())
    else combine<Set<ModuleModel>?, Set<ModuleModel>>(flows) { sets -> sets.flatMapTo(mutableSetOf()) { it.orEmpty() } }
  }.stateIn(scope, SharingStarted.Eagerly, emptySet())

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    models.filter { it.supports(psiFile) }.flatMap { it.declaredDependencies(psiFile) }

  override fun declaredDependencies(module: Module): List<PackageDeclaration> =
    models.filter { it.supports(module) }.flatMap { it.declaredDependencies(module) }

  override fun libraryDependencies(module: Module): List<LibraryDependency> =
    models.filter { it.supports(module) }.flatMap { it.libraryDependencies(module) }

  override fun refresh() = models.forEach { it.refresh() }

  override fun refresh(project: Project) = models.forEach { it.refresh(project) }
}
