/*
 * Watches a markup model for the removal of one highlighter. When that highlighter is removed, the
 * listener ends the lifetime tied to it and disposes its own disposable.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class RemoteCaretHighlighterServiceRemovalListener internal constructor(private val tracked: RangeHighlighterEx, private val highlighterLifetime: LifetimeDefinition,
                                 private val listenerDisposable: Disposable) : MarkupModelListener {
  // Once the tracked highlighter is removed, end its lifetime and stop listening.
  override fun afterRemoved(highlighter: RangeHighlighterEx) {
    // Compares by equality, so the removal of any other highlighter is ignored.
    if (highlighter == tracked) {
      highlighterLifetime.terminate()
      // The listener was registered with this disposable as its parent, so disposing it
      // unregisters the listener; this happens after the lifetime ends, whose termination hides
      // the label.
      Disposer.dispose(listenerDisposable)
    }
  }
}
