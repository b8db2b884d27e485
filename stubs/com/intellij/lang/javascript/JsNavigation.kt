// Stand-in for the host's JavaScript navigation: a declaration is taken as it was resolved.
package com.intellij.lang.javascript.navigation

import com.intellij.psi.PsiElement

object JSDeclarationEvaluator {
  @JvmStatic fun adjustDeclaration(element: PsiElement, reference: PsiElement?): PsiElement = element
}
