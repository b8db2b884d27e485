/*
 * Builds the Go dependency model for the package checker by turning each IDE module's registered
 * Go modules into module models, with their go.mod file and dependency set. It also lists declared
 * dependencies from module root files and library dependencies from the Go module registry. On
 * creation it starts collecting workspace model changes in its own coroutine scope and ties its
 * disposal to the project's package checker disposable. Changes to Go dependency entities reach
 * refreshVulnerableApiService, which refreshes the vulnerable API data once per affected module.
 */
package com.intellij.packageChecker.go

import com.goide.vgo.mod.psi.VgoModuleSpec
import com.goide.vgo.project.VgoModulesRegistry
import com.goide.vgo.project.workspaceModel.entities.VgoDependencyEntity
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.packageChecker.service.VulnerableApiService
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.VersionedStorageChange
import com.intellij.psi.PsiFile
import com.intellij.workspaceModel.ide.impl.legacyBridge.module.findModule
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GoProjectDependenciesModel(private val project: Project) :
  ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(GoProjectDependenciesModel::class.java.getName())),
  Disposable {

  init {
    // Collecting runs inside the model's own scope, so it lasts only as long as that scope is
    // active.
    coroutineScope.launch {
      WorkspaceModel.getInstance(project).eventLog.collect(GoProjectDependenciesModelWorkspaceListener(this@GoProjectDependenciesModel))
    }
    // This is registered as a child of the project-level package checker disposable, so disposing
    // that also disposes this model.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    init()
  }

  // Refreshes the vulnerable API data of every module whose Go dependencies changed.
  internal fun refreshVulnerableApiService(event: VersionedStorageChange, list: List<EntityChange<VgoDependencyEntity>>) {
    // Added and Replaced changes give the new entity, and Removed gives the old one, so a dropped
    // dependency still leads back to its module. The module id comes from the entity's module and
    // falls back to its workspace. distinct() means that three changes in one module cause a
    // single refresh.
    list.mapNotNull {
        when(it) {
          is EntityChange.Added -> it.newEntity
          is EntityChange.Removed -> it.oldEntity
          is EntityChange.Replaced -> it.newEntity
        }
      }
      .mapNotNull { (it.module?.moduleId ?: it.workspace?.moduleId) }
      .distinct()
      .forEach { moduleId ->
        val moduleEntity = event.storageAfter.resolve(moduleId)
        // Resolving against storageAfter skips modules that no longer exist after the change,
        // because resolve or findModule then gives null.
        moduleEntity?.findModule(event.storageAfter)?.let { module ->
          coroutineScope.launch {
            // Each refresh runs as its own child coroutine, and under the SupervisorJob a failing
            // refresh does not cancel the others.
            module.service<VulnerableApiService>().refreshLibraries()
          }
        }
      }
  }

  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>): MutableModuleModel =
    module.withDependencies(newDependencies)

  /**
   * Each enabled IDE module yields one model per Go module registered for it, and disabled modules
   * yield none. The go.mod child is null when the root has no such file. checkCanceled at both
   * levels lets a long scan stop on cancellation.
   */
  override fun getAllModules(): MutableIterable<MutableModuleModel> =
    ModuleManager.getInstance(project).modules.asSequence()
      .flatMap {module ->
        ProgressManager.checkCanceled()
        when {
          module.isEnabled() -> VgoModulesRegistry.getInstance(project).getModules(module).asSequence().map { vgoModule ->
            ProgressManager.checkCanceled()
            MutableModuleModel(
              vgoModule.importPath,
              module,
              vgoModule.root.findChild("go.mod"),
              vgoModule.dependencies.asSequence()
                .mapNotNull(GoProjectDependenciesModelToPackage)
                .map(GoProjectDependenciesModelToDependency)
                .toSet(),
              project
            )
          }
          else -> emptySequence()
        }
      }.toMutableList()


  override fun supports(project: Project): Boolean = ifClassesLoaded(GoProjectDependenciesModelHasGoModules(project))

  override fun supports(psiFile: PsiFile): Boolean = psiFile.isEnabled()

  /**
   * A module is supported only if it is equal to one of the project's current modules.
   */
  override fun supports(module: Module): Boolean = ModuleManager.getInstance(project).modules.any { it == module }

  override fun declaredDependencies(psiFile: PsiFile): MutableList<PackageDeclaration> =
    psiFile.dependencies.mapNotNull(::toPackageDeclaration).toMutableList()

  /**
   * Go modules whose root file can't be found are skipped, and the declarations of the rest are
   * merged into one list.
   */
  override fun declaredDependencies(module: Module): MutableList<PackageDeclaration> {
    return VgoModulesRegistry.getInstance(module.project).getModules(module)
      .mapNotNull { project.getModuleRoot(it) }
      .flatMap { declaredDependencies(it) }
      .toMutableList()
  }

  /**
   * A spec that toPackage can't map is dropped here, because the caller's mapNotNull removes the
   * null.
   */
  private fun toPackageDeclaration(spec: VgoModuleSpec): PackageDeclaration? {
    val pkg = toPackage(spec)
    if (pkg == null) return null
    return PackageDeclaration(pkg, spec)
  }

  /**
   * Reads dependencies from the registry rather than from root files and wraps each one as a
   * GoLibraryDependency.
   */
  override fun libraryDependencies(module: Module): MutableList<LibraryDependency> =
    VgoModulesRegistry.getInstance(project).getModules(module)
      .flatMap { it.dependencies }.map(::GoLibraryDependency)
      .toMutableList()
}
