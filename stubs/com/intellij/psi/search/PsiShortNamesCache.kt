// Stand-in for the host platform's short-name class index, over the jars of a library scope.
package com.intellij.psi.search

import com.intellij.openapi.module.impl.scopes.LibraryScope
import com.intellij.openapi.project.Project
import com.intellij.psi.JavaPsiFacade
import com.intellij.psi.PsiClass

class PsiShortNamesCache private constructor() {
  fun getClassesByName(name: String, scope: LibraryScope): Array<PsiClass> =
    JavaPsiFacade.classNames(scope).filter { it.substringAfterLast('.') == name }.map(::PsiClass).toTypedArray()

  companion object {
    @JvmStatic fun getInstance(project: Project) = PsiShortNamesCache()
  }
}
