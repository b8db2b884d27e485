// Stand-in for the host's Python support: its VirtualFile-to-PSI extension.
package com.jetbrains.python.extensions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

/** The PSI file of this file in [project], through the project's PsiManager. */
fun VirtualFile.toPsi(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)
