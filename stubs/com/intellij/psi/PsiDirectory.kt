// Stand-in for the host platform's PSI directory: a folder of the real disk whose files are found
// through the project's PsiManager.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

class PsiDirectory(override val project: Project, val virtualFile: VirtualFile) : PsiElement {
  override val textRange = TextRange(0, 0)
  override val containingFile: PsiFile? get() = null
  override val parent: PsiElement? get() = null
  override val children: Array<PsiElement> get() = emptyArray()

  /** The PSI of the file [name] in this folder, or null. */
  fun findFile(name: String): PsiFile? = virtualFile.findChild(name)?.let { PsiManager.getInstance(project).findFile(it) }
}
