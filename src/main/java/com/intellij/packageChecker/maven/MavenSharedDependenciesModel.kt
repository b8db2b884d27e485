/*
 * Base of the Maven-coordinate dependency models. Modules are copied with new dependency sets
 * through withDependencies, and a file's declarations are gathered from every build file provider
 * that supports it. Subclasses supply a modification tracker per file and the project-wide
 * declared packages. Helpers turn artifacts and unified coordinates into maven packages.
 */
package com.intellij.packageChecker.maven

import com.intellij.buildsystem.model.unified.UnifiedCoordinates
import com.intellij.openapi.util.ModificationTracker
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.Dependency
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.model.impl.MutableModuleModel
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelBase
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/**
 * The dependency model shared by the Maven-coordinate build systems (Maven, Gradle): modules from the import, the
 * declarations of their build files, and the project-wide scan of declared packages.
 */
abstract class MavenSharedDependenciesModel :
  ProjectDependenciesModelBase<MutableModuleModel>(SupervisorJob() + CoroutineName(MavenSharedDependenciesModel::class.java.name)) {

  override fun copyModule(module: MutableModuleModel, newDependencies: Iterable<Dependency>): MutableModuleModel =
    module.withDependencies(newDependencies)

  /**
   * Providers of every build system are asked, not only Maven or Gradle ones; the filter keeps
   * only those that support the file.
   */
  override fun declaredDependencies(psiFile: PsiFile): List<PackageDeclaration> =
    BuildFileProvider.EP_NAME.getExtensions(psiFile.project).filter { it.supports(psiFile) }.flatMap { it.declaredDependencies(psiFile) }

  abstract fun getModificationTracker(psiFile: PsiFile): ModificationTracker

  /** The packages the whole project declares. */
  abstract fun declaredDependencies(project: ProjectSnapshot): List<Package>

  fun createPackage(artifact: MavenArtifact): Package? = artifact.createPackage()

  /**
   * The group id may be null; only the artifact id and the version are required.
   */
  fun hasPackageCoordinates(coordinates: UnifiedCoordinates): Boolean = coordinates.artifactId != null && coordinates.version != null

  /**
   * Call only when hasPackageCoordinates is true, otherwise the !! throws. For example, group g,
   * artifact a and version 1.0 give Package(maven, "g", "a", "1.0").
   */
  fun toCoordinateMapping(coordinates: UnifiedCoordinates): Package =
    Package(PackageType.maven, coordinates.groupId, coordinates.artifactId!!, coordinates.version!!)
}
