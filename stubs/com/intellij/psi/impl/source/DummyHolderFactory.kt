// Stand-in for the host platform's holder of PSI that belongs to no file: an empty element of the manager's project.
package com.intellij.psi.impl.source

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

object DummyHolderFactory {
  @JvmStatic fun createHolder(manager: PsiManager, context: PsiElement?): PsiElement = object : PsiElement {
    override val project: Project get() = manager.project
    override val textRange = TextRange(0, 0)
    override val containingFile: PsiFile? = null
    override val parent: PsiElement? = context
    override val children = emptyArray<PsiElement>()
  }
}
