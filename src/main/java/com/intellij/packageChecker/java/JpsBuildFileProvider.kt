package com.intellij.packageChecker.java

import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ModuleRootManager
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.security.package_.Package

/**
 * The build file provider of plain platform modules (not imported from an external build system): the module file
 * declares the module libraries, and every library in the module's order entries is imported.
 */
class JpsBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
  override val id: String = "jps"

  override fun supports(file: PsiFile): Boolean = file.name.endsWith(".iml") && getModule(file)?.let(::supports) == true

  override fun supports(module: Module): Boolean = ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId() == null

  override fun getModule(file: PsiFile): Module? = ModuleUtilCore.findModuleForFile(file)

  /** The module file (*.iml) in the module's folder. */
  override fun moduleScript(module: Module): PsiFile? =
    module.moduleFile?.children?.firstOrNull { it.extension == "iml" }?.let { PsiManager.getInstance(project).findFile(it) }

  override fun importedPackages(file: PsiFile): List<Package> = getModule(file)?.let(::importedPackages).orEmpty()

  override fun importedPackages(module: Module): List<Package> {
    val packages = mutableListOf<Package>()
    ModuleRootManager.getInstance(module).orderEntries().forEachLibrary { library ->
      library.createPackage()?.let { packages += it }
      true
    }
    return packages
  }

  /** Module libraries bring in nothing further. */
  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> = emptyMap()
}
