/*
 * Serves inline completion on the backend, with one handler per editor. getSignedSuggestionFlow
 * accepts a request only when the editor's synchronizer reports the expected version, then hands
 * it to invokeFrontendRequest. That method asks the registered providers for text, starts a
 * session holding it and emits a Shown event. hardHide drops the editor's session and emits
 * Hidden. All events go into one replaying shared flow, read through backendEvents, and the
 * companion hands out the per-editor handlers from a synchronized weak map.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionContext
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorIdOrNull
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.util.WeakHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flowOf

internal class BackendInlineCompletionHandler(private val editor: Editor) {
  /**
   * A collector that subscribes late first receives up to the 64 most recent events, so it still
   * learns which suggestion is showing.
   */
  private val events = MutableSharedFlow<InlineCompletionBackendEvent>(replay = 64)
  val backendEvents: Flow<InlineCompletionBackendEvent> get() = events

  fun getSignedSuggestionFlow(request: InlineCompletionRequest, expectedEditorVersion: Int,
                              sessionId: InlineCompletionSessionId): Flow<SignedInlineCompletionSuggestion>? {
    // An editor with no synchronizer counts as out of sync; for example, an expected version 5
    // against a current version 6 also gives false, and the call returns null.
    val isSynchronized = BackendEditorHost.getSynchronizer(request.editor)?.isVersionEqualTo(expectedEditorVersion) ?: false
    if (!isSynchronized) {
      return null
    }
    return invokeFrontendRequest(sessionId, request)
  }

  internal fun invokeFrontendRequest(sessionId: InlineCompletionSessionId, request: InlineCompletionRequest): Flow<SignedInlineCompletionSuggestion> {
    // The first provider that returns non-null text wins; when none does, the flow is empty, no
    // session is started and no event is emitted.
    val text = InlineCompletionProvider.providers.firstNotNullOfOrNull { it.suggest(request) } ?: return emptyFlow()
    // The session is started under the caller's id before Shown is emitted, so that event always
    // names a session that exists.
    InlineCompletionSession.start(request, sessionId).context.text = text
    events.tryEmit(InlineCompletionBackendEvent.Shown(sessionId, text))
    return flowOf(SignedInlineCompletionSuggestion(sessionId, text))
  }

  fun hardHide(context: InlineCompletionContext, finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) {
    // An editor with no session emits nothing, so a second hide for the same session is silent.
    val session = InlineCompletionSession.getOrNull(context.editor) ?: return
    InlineCompletionSession.remove(context.editor)
    events.tryEmit(InlineCompletionBackendEvent.Hidden(session.id, finishType))
  }

  fun invokeTooltipAction(session: InlineCompletionSession, tooltipAction: InlineCompletionTooltipAction, dataContext: DataContext) {
    // An action for a session that is no longer active is ignored.
    if (session.isActive) tooltipAction.perform(dataContext)
  }

  companion object {
    /**
     * Holds the handler each editor has been given, keyed by the editor.
     */
    private val handlers = WeakHashMap<Editor, BackendInlineCompletionHandler>()

    /**
     * An editor without an id gets null; otherwise the first call creates the handler and later
     * calls return that same one, while the companion's lock guards the map.
     */
    @Synchronized fun getOrNull(editor: Editor): BackendInlineCompletionHandler? =
      editor.editorIdOrNull()?.let { handlers.getOrPut(editor) { BackendInlineCompletionHandler(editor) } }
  }
}
