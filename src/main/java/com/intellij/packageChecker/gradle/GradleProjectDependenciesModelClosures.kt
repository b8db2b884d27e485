package com.intellij.packageChecker.gradle

import com.android.tools.idea.gradle.dsl.api.ArtifactDependencyModel
import com.intellij.openapi.diagnostic.Logger
import com.intellij.packageChecker.PackagesInterner
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

internal val logger = Logger.getInstance("#com.intellij.packageChecker.gradle")

/** Collects the model again after a Gradle import. */
internal class GradleProjectDependenciesModelImportRefresh(private val model: GradleProjectDependenciesModel) : suspend (Unit) -> Unit {
  override suspend fun invoke(p: Unit) {
    model.logger.debug("Gradle import finished, refreshing ", model.project.name)
    model.refresh(model.project)
  }
}

/** An artifact of a build script as an interned maven package; null without a name or literal version. */
internal class GradleProjectDependenciesModelArtifactPackage(private val interner: PackagesInterner) : (ArtifactDependencyModel) -> Package? {
  override fun invoke(artifact: ArtifactDependencyModel): Package? {
    val name = artifact.name().valueAsString() ?: return null
    val version = artifact.version().valueAsString() ?: return null
    return interner.intern(Package(PackageType.maven, artifact.group().valueAsString(), name, version))
  }
}
