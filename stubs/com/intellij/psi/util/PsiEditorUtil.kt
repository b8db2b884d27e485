// Stand-in for the host platform's editor-to-file lookup.
package com.intellij.psi.util

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorFiles
import com.intellij.psi.PsiFile

object PsiEditorUtil {
  @JvmStatic fun getPsiFile(editor: Editor): PsiFile? = editorFiles[editor]
}
