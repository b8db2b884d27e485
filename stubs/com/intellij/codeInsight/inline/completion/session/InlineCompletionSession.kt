// Stand-in for the host platform's inline-completion sessions: one current session per editor, with its id, request and context.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.openapi.editor.Editor
import java.util.WeakHashMap

data class InlineCompletionSessionId(val id: Long)

class InlineCompletionContext(val editor: Editor) {
  var text: String = ""
}

class InlineCompletionSession(val request: InlineCompletionRequest, val id: InlineCompletionSessionId) {
  val context = InlineCompletionContext(request.editor)
  var isActive = true
    private set

  companion object {
    private val sessions = WeakHashMap<Editor, InlineCompletionSession>()
    @Synchronized fun getOrNull(editor: Editor): InlineCompletionSession? = sessions[editor]
    @Synchronized fun start(request: InlineCompletionRequest, id: InlineCompletionSessionId) =
      InlineCompletionSession(request, id).also { sessions.put(request.editor, it)?.isActive = false }
    @Synchronized fun remove(editor: Editor) { sessions.remove(editor)?.isActive = false }
  }
}
