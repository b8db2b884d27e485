// Stand-in for the host platform's session of one inspection run over a file.
package com.intellij.codeInspection

import com.intellij.psi.PsiFile

class LocalInspectionToolSession(val file: PsiFile)
