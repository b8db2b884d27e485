// Stand-in for the host platform's file editor manager: the launcher opens no editors.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project

interface TextEditor : FileEditor {
  val editor: Editor
}

abstract class FileEditorManager {
  val selectedEditor: FileEditor? get() = null
  val allEditors: Array<FileEditor> get() = emptyArray()

  companion object {
    @JvmStatic fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManagerImpl::class.java)
  }
}
