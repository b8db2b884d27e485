// Stand-in for the host platform's factory of detached PSI made from text (the part of its element
// factories that the project calls): the element holds the text only and is used as the new element
// of PsiElement.replace, whose result is that text put in place in the file.
package com.intellij.psi

import com.intellij.openapi.project.Project
import host.TextFragment

class PsiTextFactory private constructor(private val project: Project) {
  /** A detached element whose text is [text]. */
  fun createElementFromText(text: String): PsiElement = TextFragment(project, text)

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiTextFactory = PsiTextFactory(project)
  }
}
