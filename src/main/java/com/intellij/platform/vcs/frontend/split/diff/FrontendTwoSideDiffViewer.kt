package com.intellij.platform.vcs.frontend.split.diff

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.DiffVcsModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState

/** The frontend's two-sided diff viewer: it keeps the backend's viewer state in step with its carets. */
class FrontendTwoSideDiffViewer(val vcsModel: DiffVcsModel, private val model: TwoSideDiffViewerModel, private val editors: List<Editor>) {
  var currentSide: Int = 0

  init {
    val listener = FrontendTwoSideDiffViewerCaretListener(this)
    editors.forEach { it.caretModel.addCaretListener(listener) }
  }

  internal fun saveState() {
    model.state.set(TwoSideState(currentSide, editors[currentSide].caretModel.offset))
  }
}
