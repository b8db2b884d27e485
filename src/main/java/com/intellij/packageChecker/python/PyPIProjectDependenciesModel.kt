/*
 * Builds the Python dependency model. Each platform module gets one model module for each Python
 * build file provider that finds a script in it. Its dependencies come from matching the script's
 * requirements against the installed packages. The model is disposed with the package checker,
 * rebuilt on every package manager change, and first built at construction.
 */
package com.intellij.packageChecker.python

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.Disposer
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.packageChecker.service.PackageCheckerDisposable
import com.intellij.psi.PsiFile
import com.jetbrains.python.packaging.PyPackage
import com.jetbrains.python.packaging.PyPackageManager
import com.jetbrains.python.sdk.PythonSdkUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

/**
 * Modules whose requirements are declared in requirements.txt, with the packages installed in the
 * modules' Python environments.
 */
class PyPIProjectDependenciesModel(private val project: Project) :
  ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName("PyPIProjectDependenciesModel")) {

  init {
    // Like the Pipenv and Poetry models: disposed with the package checker, refreshed on every package manager change.
    Disposer.register(PackageCheckerDisposable.getInstance(project), this)
    // Tying the connection to this model ends the subscription when the model is disposed.
    project.messageBus.connect(this).subscribe(PyPackageManager.PACKAGE_MANAGER_TOPIC, PyPackageManager.Listener { refresh(project) })
    // providers is a getter with no backing field, so the launched build can use it even though it
    // is declared below this block.
    init()
  }

  /**
   * Only build file providers that are PythonBuildFileProvider take part; the list is looked up
   * anew on each access.
   */
  private val providers: List<PythonBuildFileProvider>
    get() = BuildFileProvider.EP_NAME.getExtensions(project).filterIsInstance<PythonBuildFileProvider>()

  /** The packages installed in the environments of the project's modules. */
  val importedPackages: List<PyPackage>
    get() = ProjectUtil.getModules(project).flatMap { module ->
      PythonSdkUtil.findPythonSdk(module)?.let { PyPackageManager.getInstance(it).packages }.orEmpty()
    }.distinct()

  /**
   * A project is supported once any of its modules has a supporting provider.
   */
  override fun supports(project: Project): Boolean = ProjectUtil.getModules(project).any { supports(it) }

  override fun supports(psiFile: PsiFile): Boolean = providers.any { it.supports(psiFile) }

  override fun supports(module: Module): Boolean = providers.any { it.supports(module) }

  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    providers.filter { it.supports(psiFile) }.flatMap { it.declaredDependencies(psiFile) }

  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>): MutableModuleModel =
    module.withDependencies(newDependencies)

  override fun getAllModules(): Iterable<MutableModuleModel> = ProjectUtil.getModules(project).flatMap { module ->
    providers.mapNotNull { provider ->
      val script = provider.moduleScript(module) ?: return@mapNotNull null
      // Requirements read from the script are matched against imported packages, and the match
      // result is turned into the module's dependencies.
      val matching = provider.getMatchingImported(provider.getRequirementsFromFile(script))
      // The id joins the module name and the provider id with a space, such as "app pip", so
      // several providers in one module give distinct ids.
      MutableModuleModel(
        "${module.name} ${provider.id}",
        module,
        script.virtualFile,
        PythonBuildFileProvider.getDependenciesFromMatchingImported(matching).toSet(),
        project
      )
    }
  }
}
