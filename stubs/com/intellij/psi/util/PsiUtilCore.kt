// Stand-in for the host platform's PSI utilities.
package com.intellij.psi.util

import com.intellij.psi.PsiFile

object PsiUtilCore {
  @JvmStatic fun toPsiFileArray(files: Collection<PsiFile>): Array<PsiFile> = files.toTypedArray()
}
