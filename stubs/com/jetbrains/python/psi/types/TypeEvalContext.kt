// Stand-in for the host's Python type evaluation context: only the file it was made for.
package com.jetbrains.python.psi.types

import com.intellij.psi.PsiFile

class TypeEvalContext(val origin: PsiFile)
