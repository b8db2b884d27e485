/*
 * Hands each caret position change to the viewer's saveState, once per event.
 */
package com.intellij.platform.vcs.frontend.split.diff

import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener

internal class FrontendTwoSideDiffViewerCaretListener(private val viewer: FrontendTwoSideDiffViewer) : CaretListener {
  override fun caretPositionChanged(event: CaretEvent) {
    // Runs on every caret move, so saveState is called often during navigation.
    viewer.saveState()
  }
}
