package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.swing.JComponent

/** Shows remote carets as highlighters with their user-name labels. */
class RemoteCaretHighlighterService : Disposable {
  /** Adds [caret]'s highlighter to [markupModel]; its label and the returned lifetime end when the highlighter is removed. */
  fun showFromLocalCaret(markupModel: MarkupModelEx, caret: RemoteCaret): Pair<JComponent, Lifetime> {
    val highlighter = markupModel.addRangeHighlighter()
    val highlighterLifetime = LifetimeDefinition()
    val listenerDisposable = Disposer.newDisposable()
    Disposer.register(this, listenerDisposable)
    markupModel.addMarkupModelListener(listenerDisposable, RemoteCaretHighlighterServiceRemovalListener(highlighter, highlighterLifetime, listenerDisposable))
    val label = UsernameComponent(caret)
    highlighterLifetime.onTermination { label.isVisible = false }
    return label to highlighterLifetime
  }

  override fun dispose() {}
}
