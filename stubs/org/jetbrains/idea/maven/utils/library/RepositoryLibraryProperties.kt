// Stand-in for the host's Maven support: the properties of a repository library (its maven-id).
package org.jetbrains.idea.maven.utils.library

import com.intellij.java.library.LibraryWithMavenCoordinatesProperties
import com.intellij.java.library.MavenCoordinates

class JpsMavenRepositoryLibraryDescriptor(val groupId: String?, val artifactId: String?, val version: String?)

class RepositoryLibraryProperties(val repositoryLibraryDescriptor: JpsMavenRepositoryLibraryDescriptor?) : LibraryWithMavenCoordinatesProperties {
  override val mavenCoordinates: MavenCoordinates?
    get() = repositoryLibraryDescriptor?.let { d -> MavenCoordinates(d.groupId ?: return null, d.artifactId ?: return null, d.version ?: return null) }
}
