package com.intellij.packageChecker.java

import com.intellij.buildsystem.model.DeclaredDependency
import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package

/**
 * A build file provider for JVM build systems: the declared dependencies and their edits come from the platform's
 * dependency modifier for the module that owns the build script.
 */
abstract class BuildFileProviderBase(protected val project: Project) : BuildFileProvider {
  protected val logger: Logger = Logger.getInstance(javaClass)

  abstract fun getModule(file: PsiFile): Module?

  abstract fun moduleScript(module: Module): PsiFile?

  /** The version of a dependency declared without one, as the build system resolved it; null when unknown. */
  open fun versionFallback(file: PsiFile?, module: Module, unifiedDependency: UnifiedDependency): String? = null

  /** The module's declared dependencies with their package declarations; a dependency without a known version is left out. */
  private fun declared(file: PsiFile?, module: Module): List<Pair<DeclaredDependency, PackageDeclaration>> =
    DependencyModifierService.getInstance(project).declaredDependencies(module).mapNotNull { dependency ->
      val unified = dependency.unifiedDependency
      val withVersion = if (unified.coordinates.version != null) dependency else {
        val version = versionFallback(file, module, unified) ?: return@mapNotNull null
        DeclaredDependency(unified.copy(coordinates = unified.coordinates.copy(version = version)), dependency.psiElement)
      }
      withVersion.toPackageDeclaration()?.let { dependency to it }
    }

  /** The packages that [file], the build script of [module], declares. */
  fun declaredPackages(file: PsiFile, module: Module): List<PackageDeclaration> =
    declared(file, module).map { it.second }.filter { it.psiElement.containingFile?.virtualFile == file.virtualFile }

  override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> =
    getModule(file)?.let { declaredPackages(file, it) }.orEmpty()

  override fun importedPackages(module: Module): List<Package> = moduleScript(module)?.let { importedPackages(it) }.orEmpty()

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    getModule(file)?.let { updatePackageDeclaration(it, pkg, version) }
  }

  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    val dependency = declared(moduleScript(module), module).firstOrNull { it.second.pkg.matches(pkg) }?.first?.unifiedDependency ?: run {
      logger.warn("There are no ${pkg.coordinates} in ${module.name} module")
      return
    }
    DependencyModifierService.getInstance(project)
      .updateDependency(module, dependency, dependency.copy(coordinates = dependency.coordinates.copy(version = version)))
  }

  override fun declarePackage(file: PsiFile, pkg: Package) {
    getModule(file)?.let { declarePackage(it, pkg) }
  }

  override fun declarePackage(module: Module, pkg: Package) {
    DependencyModifierService.getInstance(project).addDependency(module, UnifiedDependency(pkg.namespace, pkg.name, pkg.version, null))
  }
}
