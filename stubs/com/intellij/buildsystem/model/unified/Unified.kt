// Stand-in for the host platform's unified build-system model: a dependency's coordinates and scope.
package com.intellij.buildsystem.model.unified

data class UnifiedCoordinates(val groupId: String?, val artifactId: String?, val version: String?)

data class UnifiedDependency(val coordinates: UnifiedCoordinates, val scope: String?) {
  constructor(groupId: String?, artifactId: String?, version: String?, scope: String?) : this(UnifiedCoordinates(groupId, artifactId, version), scope)
}
