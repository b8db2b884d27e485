/*
 * Forwards an inline completion request to the frontend only when the backend editor's version
 * equals the one the caller expected. It returns the handler's suggestion flow, or null if the
 * versions differ.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.flow.Flow

private class SignedSuggestionChannelLambda(
  private val request: InlineCompletionRequest,
  private val expectedEditorVersion: Int,
  private val handler: BackendInlineCompletionHandler,
  private val sessionId: InlineCompletionSessionId
) {
  suspend operator fun invoke(): Flow<SignedInlineCompletionSuggestion>? {
    // A missing synchronizer counts as out of sync, so the request is not forwarded.
    val isSynchronized = BackendEditorHost.getSynchronizer(request.editor)?.isVersionEqualTo(expectedEditorVersion) ?: false
    if (!isSynchronized) {
      return null
    }
    return handler.invokeFrontendRequest(sessionId, request)
  }
}
