/*
 * Holds the shared types of split inline completion and a registry that gives ManualCall events
 * integer ids. capture hands out an id from the counter, or reuses the call's id, and files the
 * call under its editor. findByOrNull looks a call up by editor and id, and release removes it
 * from that editor's map. All registry access locks on manualCallIds, so the two maps change
 * together.
 */
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicInteger

val FRONTEND_INLINE_COMPLETION_PROVIDER_ID = InlineCompletionProviderID("frontend")

data class SignedInlineCompletionSuggestion(val sessionId: InlineCompletionSessionId, val text: String)

sealed interface InlineCompletionBackendEvent {
  data class Shown(val sessionId: InlineCompletionSessionId, val text: String) : InlineCompletionBackendEvent
  data class Hidden(val sessionId: InlineCompletionSessionId, val finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) : InlineCompletionBackendEvent
}

fun interface InlineCompletionTooltipAction {
  fun perform(dataContext: DataContext)
}

/**
 * Returns null unless the editor's session has this id and is still active.
 */
fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNull(editor: Editor, sessionId: InlineCompletionSessionId): InlineCompletionSession? =
  getOrNull(editor)?.takeIf { it.id == sessionId && it.isActive }

// Manual calls by id: a call is registered under an id per editor while it crosses the RPC boundary.
private val nextManualCallId = AtomicInteger()
/**
 * Keys are held weakly, so a call that is no longer referenced drops its id.
 */
private val manualCallIds = WeakHashMap<InlineCompletionEvent.ManualCall, Int>()
private val manualCalls = WeakHashMap<Editor, MutableMap<Int, InlineCompletionEvent.ManualCall>>()
private val CUSTOM_EVENT = Key.create<InlineCompletionEvent>("inline.completion.custom.event")

/**
 * Returns null for a call that was neither captured nor given an id.
 */
fun InlineCompletionEvent.ManualCall.getId(): Int? = synchronized(manualCallIds) { manualCallIds[this] }

/**
 * Records the id only; the call is not filed under its editor, so findByOrNull does not return it.
 */
fun InlineCompletionEvent.ManualCall.initializeWithId(id: Int) = synchronized(manualCallIds) { manualCallIds[this] = id }

fun InlineCompletionEvent.ManualCall.capture(): Int = synchronized(manualCallIds) {
  // A call that already has an id keeps it; for example, the first captured call gets 1, capturing
  // it again returns 1, and the next new call gets 2.
  val id = manualCallIds.getOrPut(this) { nextManualCallId.incrementAndGet() }
  manualCalls.getOrPut(editor) { HashMap() }[id] = this
  id
}

fun InlineCompletionEvent.ManualCall.Companion.findByOrNull(editor: Editor, id: Int): InlineCompletionEvent.ManualCall? =
  synchronized(manualCallIds) { manualCalls[editor]?.get(id) }

/**
 * Removes the call from its editor's map but keeps its id, so a later capture files it again under
 * the same number.
 */
fun InlineCompletionEvent.ManualCall.release() = synchronized(manualCallIds) { getId()?.let { manualCalls[editor]?.remove(it) } }

/**
 * Returns the event stored in the call's additional data under CUSTOM_EVENT, or null when none is
 * stored.
 */
fun InlineCompletionEvent.ManualCall.asCustomEvent(): InlineCompletionEvent? = additionalData.getUserData(CUSTOM_EVENT)
