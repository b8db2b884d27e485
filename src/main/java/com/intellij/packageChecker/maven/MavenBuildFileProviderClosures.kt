/*
 * Maps Maven artifacts to maven packages and gives a tree walk the package and the children of an
 * artifact node.
 */
package com.intellij.packageChecker.maven

import org.jetbrains.idea.maven.model.MavenArtifact
import org.jetbrains.idea.maven.model.MavenArtifactNode
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType

/** The artifact as a maven package; null while its version is unknown. */
fun MavenArtifact.createPackage(): Package? = version?.let { Package(PackageType.maven, groupId, artifactId, it) }

/**
 * An artifact with no version yields null, so its node has no package.
 */
internal object MavenBuildFileProviderNodePackage : (MavenArtifactNode) -> Package? {
  override fun invoke(node: MavenArtifactNode): Package? = node.artifact.createPackage()
}

internal object MavenBuildFileProviderNodeChildren : (MavenArtifactNode) -> List<MavenArtifactNode> {
  override fun invoke(node: MavenArtifactNode): List<MavenArtifactNode> = node.dependencies
}
