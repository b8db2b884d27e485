/*
 * Connects the package checker to Gradle-imported modules. It recognizes Gradle modules and build
 * script files, finds a module's build script through the cached external project data, and reads
 * root and library dependencies from the module's main ModuleData node found by
 * CachedModuleDataFinder. Version updates go through DependencyModifierService to find the
 * declared dependency and through DependencyModificator to rewrite it. Before a Gradle import has
 * produced this data, the lookups return null or empty results.
 */
package com.intellij.packageChecker.gradle

import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.module.moduleFilePath
import com.intellij.openapi.module.projectFilePath
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.packageChecker.gradle.workaround.DependencyModificator
import com.intellij.packageChecker.java.BuildFileProviderBase
import com.intellij.packageChecker.java.rootDependencies
import com.intellij.packageChecker.java.toPackageDeclaration
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.plugins.gradle.util.GradleConstants
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

class GradleBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
  companion object {
    const val gradleDslGroovy = "build.gradle"
    const val gradleDslKotlin = "build.gradle.kts"
  }

  override val id = "gradle"

  /**
   * A module is recognized by its external-system ID, not by its files; supports(file) below
   * checks file names instead.
   */
  override fun supports(module: Module): Boolean {
    return ExternalSystemApiUtil.isExternalSystemAwareModule(ProjectSystemId("GRADLE"), module)
  }

  /**
   * Returns null when the file belongs to no module, and then only logs a warning.
   */
  override fun getModule(file: PsiFile): Module? {
    val module = ProjectFileIndex.getInstance(file.project).getModuleForFile(file.virtualFile)
    if (module == null) {
      logger.warn("Not a Gradle module by file: " + file.name)
    }
    return module
  }


  /**
   * Takes the build file path from the cached ExternalProject and refreshes it into the VFS. It
   * yields null if the module is not imported, the file is not found, the project is disposed or
   * the file is invalid.
   */
  override fun moduleScript(module: Module): PsiFile? {
    return findExternalProject(project, module)?.buildFile?.let { path ->
      VfsUtil.findFileByIoFile(path, true)?.takeIf { !project.isDisposed && it.isValid }
        ?.let { file -> PsiManager.getInstance(project).findFile(file) }
    }
  }

  /**
   * Uses the first declared dependency whose package matches pkg, and error() throws when there is
   * none. Only the version is replaced, so group:artifact:1.0 with version "1.1" becomes
   * group:artifact:1.1.
   */
  override fun updatePackageDeclaration(module: Module, pkg: Package, version: String) {
    val dependency = DependencyModifierService.getInstance(project).declaredDependencies(module)
      .find { it.toPackageDeclaration()?.pkg?.matches(pkg) == true }
    val coordinatesToUpdate = dependency?.unifiedDependency ?: error("There are no ${pkg.coordinates} in ${module.name} module")
    val newVersionCoordinates = coordinatesToUpdate.copy(coordinates = coordinatesToUpdate.coordinates.copy(version = version))
    val dependencyModificator = DependencyModificator.getModificator(project)
    dependencyModificator.updateDependency(module, coordinatesToUpdate, newVersionCoordinates)
  }

  /**
   * Only exact names match, so a file such as settings.gradle is not accepted.
   */
  override fun supports(file: PsiFile): Boolean {
    return file.name == gradleDslGroovy || file.name == gradleDslKotlin
  }

  /**
   * If the file has no module or the module has no main data node, the result is an empty map.
   */
  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
    val module = ProjectFileIndex.getInstance(file.project).getModuleForFile(file.virtualFile) ?: return emptyMap()
    val mainModuleData = CachedModuleDataFinder.findMainModuleData(module) ?: return emptyMap()
    return getRoots(mainModuleData)
  }

  override fun getRoots(module: Module): Map<Package, List<Package>> {
    val mainModuleData = CachedModuleDataFinder.findMainModuleData(module) ?: return emptyMap()
    return getRoots(mainModuleData)
  }

  /**
   * Reads the DEPENDENCIES_GRAPH child of the main module node and lets rootDependencies build the
   * map from it.
   */
  private fun getRoots(mainModuleData: DataNode<out ModuleData>): Map<Package, List<Package>> {
    val data = ExternalSystemApiUtil.find(mainModuleData, ProjectKeys.DEPENDENCIES_GRAPH)?.data ?: return emptyMap()
    return rootDependencies(data)
  }

  /**
   * Collects LIBRARY_DEPENDENCY nodes at any depth under the main module node and maps each to a
   * maven Package. Entries without an artifactId or version are dropped.
   */
  override fun importedPackages(file: PsiFile): List<Package> {
    val module = ModuleUtilCore.findModuleForFile(file) ?: return listOf()
    val mainModuleData = CachedModuleDataFinder.findMainModuleData(module) ?: return listOf()

    return ExternalSystemApiUtil.findAllRecursively(mainModuleData, ProjectKeys.LIBRARY_DEPENDENCY).mapNotNull { dependency ->
      val libraryDependency = dependency.data
      val libraryData = libraryDependency.target

      val groupId = libraryData.groupId
      val artifactId = libraryData.artifactId ?: return@mapNotNull null
      val version = libraryData.version ?: return@mapNotNull null

      Package(PackageType.maven, groupId, artifactId, version)
    }
  }

  /**
   * Returns null when the module is not a Gradle module, has no imported external project path,
   * has no project node, or has no cached ExternalProject data.
   */
  private fun findExternalProject(project: Project, module: Module): ExternalProject? {
    if (!ExternalSystemApiUtil.isExternalSystemAwareModule(GradleConstants.SYSTEM_ID, module)) return null

    val projectId = ExternalSystemApiUtil.getExternalProjectPath(module)
    if (projectId == null) {
      logger.debug("Root external project was not yet imported, project=${project.projectFilePath}, module=${module.moduleFilePath}")
      return null
    }
    val externalProjectNode = ExternalSystemApiUtil.findProjectNode(project, GradleConstants.SYSTEM_ID, projectId) ?: return null
    return ExternalSystemApiUtil.find(externalProjectNode, ExternalProjectDataCache.KEY)?.data
  }
}
