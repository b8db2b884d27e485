/*
 * Links diff editors to the backend by capturing the current change index and caret state in a
 * BackendDiffFileEditorNavigatable. It also rebuilds a DiffRequestChain from the diff virtual file
 * kinds it recognizes and shortens long tab titles. For remote editors, the position is read from
 * the handler's chain model; for local editors, it is read from the change processor and its
 * active text viewer.
 */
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

fun createDiffNavigatable(project: Project, file: DiffViewerVirtualFile, editor: FileEditor): FileEditorNavigatable? {
  if (editor is DiffRequestRemoteEditor) {
    val diffViewerEditorHandler = editor.handler ?: return null
    val chainModel = diffViewerEditorHandler.chainModel ?: return null
    // Any missing handler, chain model, index or viewer model yields no navigatable, but an
    // unknown viewer model type still produces one with a null state.
    val index = chainModel.index.valueOrNull ?: return null
    val viewerModel = chainModel.viewer.valueOrNull ?: return null
    val state = when (viewerModel) {
      is OneSideDiffViewerModel -> viewerModel.state.valueOrNull
      is TwoSideDiffViewerModel -> viewerModel.state.valueOrNull
      else -> null
    }
    return BackendDiffFileEditorNavigatable(project, file, index, state)
  }

  if (editor !is DiffEditorViewerFileEditor) {
    return null
  }

  val processor = editor.editorViewer as? ChangeViewDiffRequestProcessor ?: return null
  // The index is the current change's position within all changes the processor iterates.
  val index = processor.iterateAllChanges().indexOf(processor.currentChange)
  val viewer = processor.activeViewer ?: return null
  // A one-side viewer saves only its caret offset, while a two-side viewer also saves which side
  // holds focus; other viewers give a null state.
  val state = when (viewer) {
    is OnesideTextDiffViewer -> OneSideState(viewer.editor.caretModel.offset)
    is TwosideTextDiffViewer -> TwoSideState(viewer.currentSide.index, viewer.currentEditor.caretModel.offset)
    else -> null
  }
  return BackendDiffFileEditorNavigatable(project, file, index, state)
}

internal fun canExtractRequestChain(file: VirtualFile): Boolean =
  file is SimpleDiffVirtualFile || file is ChainDiffVirtualFile || file is PreviewDiffVirtualFile

/**
 * Checks run in order, so a file matching several types takes the first branch, such as a
 * ChainDiffVirtualFile that also has producers.
 */
internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  if (file is SimpleDiffVirtualFile) {
    return SimpleDiffRequestChain(file.request)
  }
  if (file is ChainDiffVirtualFile) {
    return file.chain
  }
  if (file is DiffVirtualFileWithProducers) {
    val producers = file.collectDiffProducers(false) ?: return null
    return SimpleDiffRequestChain.fromProducers(producers)
  }
  if (file is PreviewDiffVirtualFile) {
    val provider = file.provider
    // Only chain-backed preview providers can supply a chain; others give null.
    return if (provider is ChainBackedDiffPreviewProvider) provider.createDiffRequestChain() else null
  }
  return null
}

fun getDiffEditorTabName(tabName: String): String {
  if (tabName.length < 30)
    return tabName

  // prefer the first word when it is short enough, otherwise shorten with an ellipsis
  val index = tabName.indexOf(' ')
  // For the 38-character "Compare revisions of the settings file", the first space is at 7, giving
  // "Compare"; a leading space (index 0) or no space (-1) falls through to ellipsis shortening.
  if (index in 1..29)
    return tabName.substring(0, index)

  return StringUtil.shortenTextWithEllipsis(tabName, 30, 0)
}
