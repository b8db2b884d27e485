/*
 * A console view that uses an editor passed in from outside instead of creating its own, turns off
 * undo on it, skips hyperlink and folding rehighlighting, and only lets typing through when a
 * write-access check passes. A document listener records before each change whether the view
 * should stay scrolled to the end. After the change it schedules that scroll on a later event-loop
 * turn.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.execution.impl.ConsoleState
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.impl.ConsoleViewUtil
import com.intellij.openapi.command.undo.UndoUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.thinclient.diagnostics.ThinClientWriteAccessUtils
import org.jetbrains.annotations.TestOnly

internal class FrontendConsoleViewImpl(
  project: Project,
  consoleState: ConsoleState,
  private val editor: EditorEx,
) : ConsoleViewImpl(project, GlobalSearchScope.allScope(project), false, consoleState, true) {

  override fun doCreateConsoleEditor(): EditorEx {
    // Undo is disabled on the injected editor's document before console setup, and that same
    // editor is returned as the console editor.
    UndoUtil.disableUndoFor(editor.document)
    ConsoleViewUtil.setupConsoleEditor(editor, true, false)
    return editor
  }

  override fun rehighlightHyperlinksAndFoldings() {
    // intentionally empty
  }

  override fun type(editor: Editor, text: String) {
    // When the check returns false the typed text is dropped and super.type is never called.
    if (!ThinClientWriteAccessUtils.checkAndShowEditorHint(project, editor)) return

    super.type(editor, text)
  }

  @TestOnly
  fun cancelStickToEnd() {
    // Makes the next change at the end of the document skip the auto-scroll; the listener clears
    // the flag on that change.
    myCancelStickToEnd = true
  }

  init {
    editor.document.addDocumentListener(object : DocumentListener {
      var shouldStickToEnd: Boolean = false

      override fun beforeDocumentChange(event: DocumentEvent) {
        ThreadingAssertions.assertEventDispatchThread()

        // True only when the change starts at or past the current end, the flag is unset and the
        // view is at the end; the flag is cleared only on this appending branch.
        shouldStickToEnd = if (event.offset < event.document.textLength) false else (!myCancelStickToEnd && isStickingToEnd(editor))
                                                                        .also { myCancelStickToEnd = false }
      }

      override fun documentChanged(event: DocumentEvent) {
        // Example: offset 3, newLength 2 and final length 10 gives 5 < 10, so nothing scrolls.
        if (event.offset + event.newLength < event.document.textLength) {
          shouldStickToEnd = false
          return
        }

        // The flag is rechecked when the deferred task runs, so a later non-appending change
        // cancels the scroll.
        application.invokeLater {
          if (!shouldStickToEnd) return@invokeLater

          scrollToEnd()
          shouldStickToEnd = false
        }
      }
    })
  }

}
