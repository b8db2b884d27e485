package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

internal fun canExtractRequestChain(file: VirtualFile): Boolean {
  if (file is SimpleDiffVirtualFile) return true
  if (file is ChainDiffVirtualFile) return true
  if (file is PreviewDiffVirtualFile) return true
  return false
}

internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  if (file is SimpleDiffVirtualFile) {
    return SimpleDiffRequestChain(file.getRequest())
  }
  if (file is ChainDiffVirtualFile) {
    return file.getChain()
  }
  if (file is DiffVirtualFileWithProducers) {
    val producers = file.collectDiffProducers(false) ?: return null
    return SimpleDiffRequestChain.fromProducers(producers)
  }
  if (file is PreviewDiffVirtualFile) {
    val handler = file.getProvider()
    if (handler is ChainBackedDiffPreviewProvider) {
      return handler.createDiffRequestChain()
    }
  }
  return null
}

fun getDiffEditorTabName(tabName: String): String {
  if (tabName.length < 30) {
    return tabName
  }

  // Long names are cut to their first word when that word is short enough
  val firstPoint = tabName.indexOf(' ')
  if (firstPoint in 1..<30) {
    return tabName.substring(0, firstPoint)
  }

  return StringUtil.shortenTextWithEllipsis(tabName, 30, 0)
}

fun createDiffNavigatable(project: Project, file: DiffViewerVirtualFile, editor: FileEditor): FileEditorNavigatable? {
  val index: Int
  val state: IPrintable?
  if (editor is DiffRequestRemoteEditor) {
    val diffHandler = editor.getHandler() ?: return null
    val chainModel = diffHandler.chainModel ?: return null

    index = chainModel.index.valueOrNull ?: return null

    val viewer = when (val viewer = chainModel.viewer.valueOrNull ?: return null) {
      is OneSideDiffViewerModel -> viewer.state.valueOrNull
      is TwoSideDiffViewerModel -> viewer.state.valueOrNull
      else -> null
    }
    state = viewer
  }
  else if (editor is DiffEditorViewerFileEditor) {
    val fileEditorViewer = editor.getEditorViewer()
    val processor = fileEditorViewer as? ChangeViewDiffRequestProcessor ?: return null

    index = processor.iterateAllChanges().indexOf(processor.getCurrentChange())

    state = when (val viewer = processor.getActiveViewer() ?: return null) {
      is OnesideTextDiffViewer -> {
        OneSideState(viewer.getEditor().getCaretModel().getOffset())
      }
      is TwosideTextDiffViewer -> {
        TwoSideState(viewer.getCurrentSide().getIndex(),
                     viewer.getCurrentEditor().getCaretModel().getOffset())
      }
      else -> null
    }
  }
  else {
    return null
  }

  return BackendDiffFileEditorNavigatable(project, file, index, state)
}
