// Stand-in for the host platform's Java PSI lookup: classes found by name in the jar files of a library scope.
package com.intellij.psi

import com.intellij.openapi.module.impl.scopes.LibraryScope
import com.intellij.openapi.project.Project
import java.util.zip.ZipFile

/** A class of a library jar, known by its qualified name only. */
class PsiClass(val qualifiedName: String) {
  val name: String get() = qualifiedName.substringAfterLast('.')
}

class JavaPsiFacade private constructor() {
  fun findClass(qualifiedName: String, scope: LibraryScope): PsiClass? = classNames(scope).firstOrNull { it == qualifiedName }?.let(::PsiClass)

  companion object {
    @JvmStatic fun getInstance(project: Project) = JavaPsiFacade()

    /** The qualified names of the classes in the scope's jars (nested classes left out). */
    fun classNames(scope: LibraryScope): List<String> =
      (scope.library as? host.HostLibrary)?.classRoots.orEmpty().filter { it.isFile }.flatMap { jar ->
        ZipFile(jar).use { zip -> zip.entries().asSequence().map { it.name }.filter { it.endsWith(".class") && '$' !in it }.map { it.removeSuffix(".class").replace('/', '.') }.toList() }
      }
  }
}
