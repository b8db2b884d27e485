// Stand-in for the host platform's Java library API: Maven coordinates that library properties carry.
package com.intellij.java.library

data class MavenCoordinates(val groupId: String, val artifactId: String, val version: String)

interface LibraryWithMavenCoordinatesProperties {
  val mavenCoordinates: MavenCoordinates?
}
