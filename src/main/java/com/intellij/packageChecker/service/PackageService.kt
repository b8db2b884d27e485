package com.intellij.packageChecker.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.maven.MavenSharedDependenciesModel
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.security.package_.Package

/**
 * Answers what a build file or module declares and imports, by asking the build file providers
 * registered for the project and the dependency models.
 */
@Service(Service.Level.PROJECT)
class PackageService(private val project: Project) {
  private val providers: List<BuildFileProvider>
    get() = BuildFileProvider.EP_NAME.getExtensions(project)

  fun isBuildFile(file: PsiFile): Boolean = providers.any { it.supports(file) }

  fun declaredDependencies(file: PsiFile): List<PackageDeclaration> =
    providers.filter { it.supports(file) }.flatMap { it.declaredDependencies(file) }

  /** The declarations of the module's build files and of the dependency models that know the module. */
  fun declaredDependencies(module: Module): List<PackageDeclaration> =
    (buildFiles(module).flatMap { declaredDependencies(it) } +
     ProjectDependenciesModelImpl.getInstance(project).declaredDependencies(module)).distinctBy { it.pkg }

  fun importedDependencies(file: PsiFile): List<Package> =
    providers.filter { it.supports(file) }.flatMap { it.importedPackages(file) }

  fun importedDependencies(module: Module): List<Package> =
    providers.filter { it.supports(module) }.flatMap { it.importedPackages(module) }

  fun supportsFixes(module: Module): Boolean = providers.any { it.supports(module) && it.supportsFixes() }

  fun calculateRoots(module: Module): Map<Package, List<Package>> =
    providers.filter { it.supports(module) }.fold(emptyMap()) { roots, provider -> roots + provider.getRoots(module) }

  /** The packages every module declares, those its build files resolve, and the project-wide declarations of Maven and Gradle. */
  fun scanAllModules(): Set<Package> = ModuleManager.getInstance(project).modules.flatMapTo(mutableSetOf()) { module ->
    ProgressManager.checkCanceled()
    declaredDependencies(module).map { it.pkg } + importedDependencies(module)
  } + ProjectDependenciesModel.EP_NAME.getExtensions(project).filterIsInstance<MavenSharedDependenciesModel>()
    .filter { it.supports(project) }.flatMap { it.declaredDependencies(ProjectSnapshot(project)) }

  /** The build files in the module's folder. */
  private fun buildFiles(module: Module): List<PsiFile> {
    val psiManager = PsiManager.getInstance(project)
    return module.moduleFile?.children.orEmpty()
      .filter { !it.isDirectory }
      .mapNotNull { psiManager.findFile(it) }
      .filter { isBuildFile(it) }
  }

  companion object {
    fun getInstance(project: Project): PackageService = project.service()
  }
}
