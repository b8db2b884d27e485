/*
 * Hard-hides a frontend-named inline completion session and records the given finish type. Each
 * lookup returns quietly when it finds nothing, so an unknown editor, session or handler ends the
 * call with no effect.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.editor.impl.EditorId

private class HideFromFrontendLambda(
  private val owner: BackendInlineCompletionRemoteApiImpl,
  private val editorId: EditorId,
  private val sessionId: InlineCompletionSessionId,
  private val finishType: InlineCompletionUsageTracker.ShownEvents.FinishType
) {
  suspend operator fun invoke() {
    // The lookup helpers are member extensions of the remote API implementation
    with(owner) {
      val editor = editorId.findEditorOrNullLogging() ?: return
      // The call goes on only if a session is alive and carries this id; otherwise it stops here.
      val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return
      val handler = BackendInlineCompletionHandler.getOrNullLogging(editor) ?: return
      // The hide uses the found session's own context.
      handler.hardHide(session.context, finishType)
    }
  }
}
