/*
 * Reads and edits Go dependencies for the package checker. Queries on files and modules go to the
 * GoProjectDependenciesModel extension. Version edits rewrite the version element of a go.mod
 * require spec inside a write action. Declaring new packages does nothing, and roots are always
 * empty.
 */
package com.intellij.packageChecker.go

import com.goide.vgo.project.VgoModulesRegistry
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.packageChecker.util.PsiHelperUtil
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package

/**
 * go.mod: every require line is a declaration, taken from the Go dependency model. go.mod holds no
 * dependency graph, so no package has roots.
 */
class GoBuildFileProvider(private val project: Project) : BuildFileProvider {
  override val id: String = "go"

  /**
   * Looked up through the extension point on every access; findExtensionOrFail throws if the
   * extension is not registered.
   */
  private val model: GoProjectDependenciesModel
    get() = ProjectDependenciesModel.EP_NAME.findExtensionOrFail(GoProjectDependenciesModel::class.java, project)

  override fun supports(file: PsiFile): Boolean = model.supports(file)

  override fun supports(module: Module): Boolean = module.isEnabled()

  override fun declaredDependencies(file: PsiFile): List<PackageDeclaration> = model.declaredDependencies(file)

  override fun importedPackages(file: PsiFile): List<Package> = declaredDependencies(file).map { it.pkg }

  override fun importedPackages(module: Module): List<Package> = model.declaredDependencies(module).map { it.pkg }

  override fun updatePackageDeclaration(file: PsiFile, pkg: Package, version: String) {
    // The spec is matched by a module path equal to the package name. If there is no such spec, or
    // the spec has no version element, nothing changes.
    val versionElement = file.dependencies.firstOrNull { it.modulePath == pkg.name }?.moduleVersion ?: return
    ApplicationManager.getApplication().runWriteAction(Runnable {
      // If the version text cannot be turned into a PSI element, the write action ends without a
      // change.
      versionElement.replace(PsiHelperUtil.makePsiElementFromText(version, project) ?: return@Runnable)
    })
  }

  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    // Uses the go.mod of the first of this module's Go modules that has one.
    VgoModulesRegistry.getInstance(project).getModules(module).firstNotNullOfOrNull { project.getModuleRoot(it) }
      ?.let { updatePackageDeclaration(it, pkg, version) }
  }

  override fun declarePackage(file: PsiFile, pkg: Package) {}

  override fun declarePackage(module: Module, pkg: Package) {}

  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> = emptyMap()
}
