// Stand-in for the host's Maven support: artifacts, their coordinates and the resolved dependency tree's nodes.
package org.jetbrains.idea.maven.model

data class MavenId(val groupId: String?, val artifactId: String?, val version: String?) {
  val key: String get() = "$groupId:$artifactId:$version"
  override fun toString() = key
}

/** [version] is null for a declared dependency whose version neither the pom nor the resolved tree gives. */
data class MavenArtifact(val groupId: String, val artifactId: String, val version: String?, val scope: String? = null)

class MavenArtifactNode(val artifact: MavenArtifact, val dependencies: List<MavenArtifactNode>) {
  override fun toString() = "${artifact.groupId}:${artifact.artifactId}:${artifact.version}"
}
