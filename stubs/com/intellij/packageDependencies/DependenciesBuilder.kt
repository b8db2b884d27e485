// Stand-in for the host platform's DependenciesBuilder: which files of a scope use which other files.
package com.intellij.packageDependencies

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

open class DependenciesBuilder(val project: Project) {
  /** For each analysed file, the files it depends on. */
  val dependencies: MutableMap<PsiFile, MutableSet<PsiFile>> = LinkedHashMap()

  fun addDependency(from: PsiFile, to: PsiFile) { dependencies.getOrPut(from) { LinkedHashSet() }.add(to) }
}
