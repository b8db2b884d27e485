package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.fileEditor.FileEditor
import com.jetbrains.rd.ide.model.diffViewer.DiffRequestChainModel

/** The backend's editor of a diff file shown on the frontend; the handler binds it to the frontend's chain model. */
class DiffRequestRemoteEditor(override val file: DiffViewerVirtualFile) : FileEditor {
  var handler: Handler? = null

  class Handler(val chainModel: DiffRequestChainModel?)
}
