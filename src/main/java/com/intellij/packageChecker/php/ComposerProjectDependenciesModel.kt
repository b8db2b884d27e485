/*
 * Builds a dependency model from each module's composer.json and keeps it current by refreshing
 * whenever Composer reports a package update. On construction, the object ties its lifetime to the
 * project's package-checker disposable, subscribes to the Composer update topic and then calls
 * init. getAllModules turns each module that has a composer.json into a module model holding its
 * declared packages. Declared packages are parsed by the registered ComposerBuildFileProvider
 * under a read action.
 */
package com.intellij.packageChecker.php

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.php.ComposerUtils.COMPOSER_BUILD_FILE
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiFile
import com.jetbrains.php.composer.actions.update.ComposerInstalledPackagesService
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

class ComposerProjectDependenciesModel(
  private val project: Project
) : ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(
  ProjectDependenciesModelBase.javaClass.name)), Disposable {
  init {
    // Disposing the project's package-checker disposable also disposes this model, which closes
    // the message bus connection below.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    // The connection is owned by this model, so the subscription ends when the model is disposed.
    val messageBusConnection = project.messageBus.connect(this)
    messageBusConnection.subscribe(ComposerInstalledPackagesService.PACKAGE_MANAGER_TOPIC,
                                   ComposerInstalledPackagesService.ComposerUpdateListener { this.refresh(project) })
    // Runs after the disposal link and the update listener are in place.
    init()
  }

  /**
   * Modules without a composer.json are dropped by mapNotNull. Each declared package becomes a
   * Dependency with an empty second set, and toSet merges declarations that produce equal
   * Dependency values.
   */
  override fun getAllModules(): Iterable<MutableModuleModel> = ModuleManager.getInstance(project).modules.mapNotNull { module ->
    ComposerUtils.findComposerVirtualFile(module)?.let { buildFile ->
      MutableModuleModel(module.name, module, buildFile,
                         declaredDependencies(module).map { Dependency(it.pkg, emptySet()) }.toSet(),
                         project)
    }
  }

  /**
   * Gives back a module model with the new dependency set; the other fields come from the given
   * module.
   */
  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>) = module.withDependencies(newDependencies)


  override fun supports(project: Project): Boolean = ProjectDependenciesModelBase.isModelSupportedByProject(project, COMPOSER_BUILD_FILE)
  /**
   * Exact, case-sensitive name match: "composer.json" in any folder passes, "Composer.json" does
   * not.
   */
  override fun supports(psiFile: PsiFile): Boolean = psiFile.name == COMPOSER_BUILD_FILE
  override fun supports(module: Module): Boolean = ComposerUtils.findComposerVirtualFile(module) != null

  /**
   * findExtensionOrFail throws when no ComposerBuildFileProvider is registered for the project; a
   * null result from the read action becomes an empty list.
   */
  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> = ReadAction.compute<List<PackageDeclaration>, Throwable> {
    BuildFileProvider.EP_NAME
      .findExtensionOrFail(ComposerBuildFileProvider::class.java, project)
      .declaredDependencies(psiFile)
  } ?: emptyList()

  /**
   * A module with no readable composer.json yields an empty list instead of an error.
   */
  override fun declaredDependencies(module: Module): List<PackageDeclaration> = ComposerUtils.findComposerPsiFile(module)?.let { declaredDependencies(it) } ?: emptyList()
}
