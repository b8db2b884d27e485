// Stand-in for the host platform's markup model: its range highlighters and the listeners told of their removal.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.util.Disposer

class MarkupModelEx {
  val listeners = mutableListOf<MarkupModelListener>()
  val allHighlighters = mutableListOf<RangeHighlighterEx>()
  fun addRangeHighlighter(): RangeHighlighterEx = RangeHighlighterEx().also { allHighlighters += it }
  fun removeHighlighter(highlighter: RangeHighlighterEx) {
    if (allHighlighters.remove(highlighter)) listeners.toList().forEach { it.afterRemoved(highlighter) }
  }
  fun addMarkupModelListener(parent: Disposable, listener: MarkupModelListener) {
    listeners += listener
    Disposer.register(parent) { listeners -= listener }
  }
}
