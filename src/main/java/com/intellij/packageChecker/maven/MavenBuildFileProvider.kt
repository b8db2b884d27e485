/*
 * Supplies Maven-based build-file data to BuildFileProviderBase: which files and modules it
 * handles, the packages they import, maps from root dependencies to their packages, fallback
 * versions and each module's pom file. Each query first asks MavenProjectsManager for the
 * MavenProject of a file or module, and it returns an empty result or null when none is found.
 * Dependencies become Package values through createPackage, and entries that yield null are
 * dropped. The dependency tree is reduced to roots by rootDependencies using this package's node
 * adapters.
 */
package com.intellij.packageChecker.maven

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.module.Module
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.java.BuildFileProviderBase
import com.intellij.packageChecker.java.rootDependencies
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import org.jetbrains.idea.maven.dom.MavenDomUtil
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.jetbrains.idea.maven.utils.MavenUtil
import org.jetbrains.security.package_.Package

class MavenBuildFileProvider(project: Project) : BuildFileProviderBase(project) {
  override val id: String = "maven"

  override fun supports(file: PsiFile): Boolean {
    // A file counts only if it is a Maven project file and also lies in a module that Maven
    // manages.
    return MavenDomUtil.isProjectFile(file) && MavenDomUtil.findContainingMavenizedModule(file) != null
  }

  override fun importedPackages(file: PsiFile): List<Package> {
    val mavenProject = MavenProjectsManager.getInstance(project).findProject(file.virtualFile) ?: return emptyList()
    return mavenProject.dependencies.mapNotNull {
      // Cancellation is checked once per dependency, so a long dependency list can be interrupted.
      ProgressManager.checkCanceled()
      it.createPackage()
    }
  }

  override fun importedPackages(module: Module): List<Package> {
    val mavenProject = MavenProjectsManager.getInstance(project).findProject(module) ?: return emptyList()
    return mavenProject.dependencies.mapNotNull {
      ProgressManager.checkCanceled()
      it.createPackage()
    }
  }

  override fun getModule(file: PsiFile): Module? {
    val module =  MavenDomUtil.findContainingMavenizedModule(file)
    if (module == null) {
      // The warning is only logged, and null is still returned to the caller.
      Logger.getInstance(MavenBuildFileProvider::class.java).warn("Not a Maven module by file: ${file.name}")
    }
    return module
  }

  override fun supports(module: Module): Boolean {
    return MavenUtil.isMavenModule(module)
  }

  override fun getRoots(file: PsiFile, pkgs: List<Package>): Map<Package, List<Package>> {
    // A file with no virtual file cannot be mapped to a Maven project, so it gets an empty map.
    val mavenProject = MavenProjectsManager.getInstance(project).findProject(file.virtualFile ?: return emptyMap()) ?: return emptyMap()
    return getRoots(mavenProject)
  }

  override fun getRoots(module: Module): Map<Package, List<Package>> {
    val mavenProject = MavenProjectsManager.getInstance(project).findProject(module) ?: return emptyMap()
    return getRoots(mavenProject)
  }

  private fun getRoots(mavenProject: MavenProject): Map<Package, List<Package>> {
    val dependencyTree = mavenProject.dependencyTree
    return rootDependencies(dependencyTree, MavenBuildFileProviderNodePackage, MavenBuildFileProviderNodeChildren)
  }

  override fun versionFallback(file: PsiFile?, module: Module, unifiedDependency: UnifiedDependency): String? {
    val mavenProject = MavenProjectsManager.getInstance(project).findProject(module) ?: return null
    val dependencyTree = mavenProject.dependencyTree
    // Only the tree's top-level list is searched, and the version of the first node with matching
    // group and artifact ids is returned.
    return dependencyTree.firstOrNull {
      it.artifact.groupId == unifiedDependency.coordinates.groupId &&
      it.artifact.artifactId == unifiedDependency.coordinates.artifactId
    }?.artifact?.version
  }

  override fun moduleScript(module: Module): PsiFile? {
    val mavenProject = MavenProjectsManager.getInstance(project).findProject(module) ?: return null
    // Lookup is skipped once the project is disposed or the pom's virtual file is no longer valid,
    // and null is returned instead.
    if (!project.isDisposed && mavenProject.file.isValid) {
      return PsiManager.getInstance(project).findFile(mavenProject.file)
    }
    return null
  }
}
