// Stand-in for the host platform's file editors and editor navigatables.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile

interface FileEditor {
  val file: VirtualFile
}

interface FileEditorNavigatable {
  val file: VirtualFile
}
