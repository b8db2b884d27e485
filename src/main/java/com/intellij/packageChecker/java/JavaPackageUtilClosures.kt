/*
 * Turns platform data into packages for the vulnerability check. Two function objects give a tree
 * walk a dependency node's package and its children. A collector wraps each library as a
 * JavaLibraryDependency, which maps an advisory's vulnerable path to qualified names found in that
 * library's classes.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyNode
import com.intellij.openapi.module.impl.scopes.LibraryScope
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.PreProcessedVulnerablePath
import com.intellij.util.Processor
import org.jetbrains.security.package_.Package

internal object JavaPackageUtilNodePackage : (DependencyNode) -> Package? {
  override fun invoke(node: DependencyNode): Package? = node.createMavenPackage()
}

internal object JavaPackageUtilNodeChildren : (DependencyNode) -> List<DependencyNode> {
  override fun invoke(node: DependencyNode): List<DependencyNode> = node.dependencies
}

/** Adds a [JavaLibraryDependency] for each library and goes on. */
internal class JavaPackageUtilLibraryCollector(private val dependencies: ArrayList<LibraryDependency>) : Processor<Library> {
  override fun process(t: Library): Boolean {
    dependencies += JavaLibraryDependency(t)
    // Returning true keeps the library iteration going.
    return true
  }
}

/** A JVM library: a vulnerable path names a class of the library (by qualified name, else by short name) and its member. */
internal class JavaLibraryDependency(private val library: Library) : LibraryDependency {
  override fun createPackage(): Package? = library.createPackage()

  /**
   * Tries the longest run of leading parts as a qualified class name first, then shorter ones, and
   * falls back to the first part as a short name; the remaining parts are appended to the found
   * class's qualified name. For parts [a, b, C, m] where a.b.C exists, the result is {"a.b.C.m"};
   * if no class is found, the set is empty.
   */
  override fun getVulnerableElementQualifiedNames(project: Project, path: PreProcessedVulnerablePath): Set<String> {
    val parts = path.parts.ifEmpty { return emptySet() }
    val scope = LibraryScope(project, library)
    val (psiClass, used) = (parts.size downTo 1).firstNotNullOfOrNull { n -> scope.findByFqn(parts.take(n).joinToString("."))?.let { it to n } }
      ?: scope.findByShortName(parts.first())?.let { it to 1 } ?: return emptySet()
    return setOf((listOf(psiClass.qualifiedName) + parts.drop(used)).joinToString("."))
  }
}
