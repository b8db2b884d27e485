// Stand-in for the host platform's Editor: the project it belongs to and its caret.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project

interface Editor {
  val project: Project?
  val caretModel: CaretModel get() = caretModelOf(this)
  val document: Document get() = documentOf(this)
  val isDisposed: Boolean get() = isDisposedEditor(this)
}
