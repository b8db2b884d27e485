/*
 * Base class for dependency models that run their own coroutine scope. Modules live in a state
 * flow that is null until the first refresh finishes. Refresh rebuilds the whole set on the
 * default dispatcher inside a read action, and addModule swaps out one module by id. Each module
 * passes through copyModule before it is stored, and disposing the model cancels its scope.
 */
package com.intellij.packageChecker.model.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.readAction
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * A dependency model that builds its modules with [getAllModules] when started by [init] and on
 * each refresh. Packages the user ignores are dropped through [copyModule].
 */
abstract class ProjectDependenciesModelBase<M : MutableModuleModel>(final override val coroutineContext: CoroutineContext) :
  ProjectDependenciesModel, CoroutineScope, Disposable {
  val coroutineScope: CoroutineScope get() = this

  private val modulesState = MutableStateFlow<Set<ModuleModel>?>(null)
  override val modules: StateFlow<Set<ModuleModel>?> = modulesState

  abstract fun copyModule(module: M, newDependencies: Iterable<Dependency>): M

  abstract fun getAllModules(): Iterable<M>

  /**
   * Subclasses call this once they are set up; the build is launched asynchronously, so modules
   * are still null right after the call.
   */
  protected fun init() = refresh()

  fun addModule(module: M) {
    val added = copyModule(module, module.dependencies)
    // A module with the same id is replaced, not duplicated: adding "app maven" when {"app maven",
    // "lib maven"} are stored still leaves two modules.
    modulesState.value = modulesState.value.orEmpty().filterNot { it.id == added.id }.toSet() + added
  }

  override fun refresh() {
    launch(Dispatchers.Default) {
      // Each refresh launches its own coroutine, so when refreshes overlap, the last one to finish
      // sets the value.
      modulesState.value = readAction { getAllModules().map { copyModule(it, it.dependencies) }.toSet() }
    }
  }

  override fun refresh(project: Project) = refresh()

  /** The declarations in the build file of the model's module for [module]. */
  override fun declaredDependencies(module: Module): List<PackageDeclaration> {
    // Uses the first stored module bound to this platform module; before the first refresh, or
    // when that module has no build file, the list is empty.
    val buildFile = modulesState.value.orEmpty().firstOrNull { it.platformModule == module }?.buildFile ?: return emptyList()
    val psiFile: PsiFile = PsiManager.getInstance(module.project).findFile(buildFile) ?: return emptyList()
    return declaredDependencies(psiFile)
  }

  override fun libraryDependencies(module: Module): List<LibraryDependency> = emptyList()

  override fun dispose() = cancel()

  companion object {
    /** Whether some module folder of [project] holds a file named [fileName]. */
    fun isModelSupportedByProject(project: Project, fileName: String): Boolean =
      ProjectUtil.getModules(project).any { it.moduleFile?.findChild(fileName) != null }
  }
}
