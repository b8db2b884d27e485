// Stand-in for the host platform's markup-model listener: told after a highlighter is removed.
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx

interface MarkupModelListener {
  fun afterRemoved(highlighter: RangeHighlighterEx) {}
}
