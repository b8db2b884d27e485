/*
 * Converts inline completion events to and from their RPC data classes, naming editors by
 * EditorId. toRpc runs on the event dispatch thread and maps each known event kind. A ManualCall
 * is sent as an id from the registry: captured on a remote host, and otherwise the id it already
 * holds. fromRpc first resolves the editor and then rebuilds the event. Lookup events are rebuilt
 * from the lookup active on the receiving side, inside a read action. A ManualCall is either taken
 * back out of the registry or recreated with the frontend provider id. Typing events travel as
 * text, two offsets and a kind.
 */
package com.intellij.codeInsight.inline.completion.split.rpc

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.split.FRONTEND_INLINE_COMPLETION_PROVIDER_ID
import com.intellij.codeInsight.inline.completion.split.asCustomEvent
import com.intellij.codeInsight.inline.completion.split.capture
import com.intellij.codeInsight.inline.completion.split.findByOrNull
import com.intellij.codeInsight.inline.completion.split.getId
import com.intellij.codeInsight.inline.completion.split.initializeWithId
import com.intellij.codeInsight.inline.completion.split.release
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.codeWithMe.ClientId
import com.intellij.idea.AppMode
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.editorIdOrNull
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.concurrency.ThreadingAssertions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun InlineCompletionEvent.toRpc(): InlineCompletionEventRpc? {
  // Fails when called off the event dispatch thread.
  ThreadingAssertions.assertEventDispatchThread()
  // Event kinds not matched below give null and are not sent.
  return when (this) {
    is InlineCompletionEvent.DirectCall -> InlineCompletionEventRpc.DirectCall(editor.editorId())

    is InlineCompletionEvent.DocumentChange -> InlineCompletionEventRpc.DocumentChange(editor.editorId(), typing.toRpc())
    is InlineCompletionEvent.Backspace -> InlineCompletionEventRpc.Backspace(editor.editorId())
    is InlineCompletionEvent.InsertNextWord -> InlineCompletionEventRpc.InsertNextWord(editor.editorId())
    is InlineCompletionEvent.InsertNextLine -> InlineCompletionEventRpc.InsertNextLine(editor.editorId())
    is InlineCompletionEvent.LookupCancelled -> InlineCompletionEventRpc.LookupCancelled(editor.editorId(), event.isCanceledExplicitly)
    is InlineCompletionEvent.LookupChange -> InlineCompletionEventRpc.LookupChange(editor.editorId())
    is InlineCompletionEvent.SuggestionInserted -> InlineCompletionEventRpc.SuggestionInserted(editor.editorId(), providerId.id)
    is InlineCompletionEvent.TemplateInserted -> InlineCompletionEventRpc.TemplateInserted(editor.editorId())
    is InlineCompletionEvent.ManualCall -> {
      // On a remote host the call is registered now; elsewhere it has an id only if
      // initializeWithId gave it one earlier.
      val id = if (isRemoteHost()) capture() else this.getId()
      // Only the event currently registered under this id can be sent
      if (id != null && InlineCompletionEvent.ManualCall.findByOrNull(editor, id) === this) {
        // The id is only sent when it resolves back to this very object, so another call filed
        // under the same id cannot be sent in its place.
        InlineCompletionEventRpc.ManualCall(editor.editorId(), id)
      }
      else null
    }
    else -> null
  }
}

suspend fun InlineCompletionEventRpc.fromRpc(): InlineCompletionEvent? {
  // An editor id that no longer resolves gives null for every event kind.
  val editor = editorId.findEditorOrNull() ?: return null
  // DirectCall takes the receiving editor's current caret, and SuggestionInserted is rebuilt with
  // null as its third argument.
  return when (this) {
    is InlineCompletionEventRpc.DirectCall -> InlineCompletionEvent.DirectCall(editor, editor.caretModel.currentCaret)
    is InlineCompletionEventRpc.DocumentChange -> InlineCompletionEvent.DocumentChange(typingEvent.fromRpc(), editor)
    is InlineCompletionEventRpc.Backspace -> InlineCompletionEvent.Backspace(editor)
    is InlineCompletionEventRpc.InsertNextWord -> InlineCompletionEvent.InsertNextWord(editor)
    is InlineCompletionEventRpc.InsertNextLine -> InlineCompletionEvent.InsertNextLine(editor)
    is InlineCompletionEventRpc.SuggestionInserted -> InlineCompletionEvent.SuggestionInserted(
      editor, InlineCompletionProviderID(providerId), null
    )
    is InlineCompletionEventRpc.TemplateInserted -> InlineCompletionEvent.TemplateInserted(editor)
    is InlineCompletionEventRpc.ManualCall -> fromRpc()
    is InlineCompletionEventRpc.LookupCancelled -> readAction {
      // Gives null when no lookup is active in the receiving editor at that moment.
      LookupManager.getActiveLookup(editor)?.let { lookup ->
        InlineCompletionEvent.LookupCancelled(editor, LookupEvent(lookup, cancelledExplicitly))
      }
    }
    is InlineCompletionEventRpc.LookupChange -> readAction {
      LookupManager.getActiveLookup(editor)?.let { lookup ->
        lookup.currentItem?.let { item ->
          InlineCompletionEvent.LookupChange(editor, LookupEvent(lookup, item, '\u0000'))
        }
      }
    }
  }
}

suspend fun InlineCompletionEventRpc.ManualCall.fromRpc(): InlineCompletionEvent? {
  val editor = editorId.findEditorOrNull() ?: return null
  // The registry lookup and the new call are both made on the event dispatch thread.
  return withContext(Dispatchers.EDT) {
    if (isRemoteHost()) {
      // The call is released once found, so a second message with the same id finds nothing; for
      // example, id 3 resolves on the first message and gives null on the next.
      InlineCompletionEvent.ManualCall.findByOrNull(editor, id)?.let { call ->
        call.release()
        // A custom event stored on the call is returned in place of the call itself.
        call.asCustomEvent() ?: call
      }
    }
    else {
      // A new call is made with the frontend provider id and empty user data, and it keeps the
      // sender's id so that toRpc sends that same number back.
      InlineCompletionEvent.ManualCall(editor, FRONTEND_INLINE_COMPLETION_PROVIDER_ID, UserDataHolderBase()).also {
        it.initializeWithId(id)
      }
    }
  }
}

fun InlineCompletionEvent.ManualCall.toRpc(): InlineCompletionEventRpc.ManualCall? {
  ThreadingAssertions.assertEventDispatchThread()
  // An editor without an id gives null.
  val definedEditorId = this.editor.editorIdOrNull() ?: return null
  return when {
    // On a remote host the call is captured; elsewhere it is sent only if it already has an id.
    // Unlike InlineCompletionEvent.toRpc, no identity check is made against the registry.
    isRemoteHost() -> InlineCompletionEventRpc.ManualCall(definedEditorId, capture())
    else -> getId()?.let { InlineCompletionEventRpc.ManualCall(definedEditorId, it) }
  }
}

private fun TypingEvent.getType(): TypingEventRpc.Type = when (this) {
  is TypingEvent.OneSymbol -> TypingEventRpc.Type.OneSymbol
  is TypingEvent.NewLine -> TypingEventRpc.Type.NewLine
  is TypingEvent.PairedEnclosureInsertion -> TypingEventRpc.Type.PairedEnclosureInsertion
}

/**
 * The range is flattened to its two offsets; for example, a range from 10 to 12 is sent as
 * startOffset 10 and endOffset 12.
 */
private fun TypingEvent.toRpc(): TypingEventRpc = TypingEventRpc(typed, range.startOffset, range.endOffset, getType())
private fun TypingEventRpc.fromRpc(): TypingEvent = when (type) {
  // typed.single() throws unless the text is exactly one character, and for this kind and
  // PairedEnclosureInsertion only startOffset is used.
  TypingEventRpc.Type.OneSymbol -> TypingEvent.OneSymbol(typed.single(), startOffset)
  TypingEventRpc.Type.NewLine -> TypingEvent.NewLine(typed, TextRange(startOffset, endOffset))
  TypingEventRpc.Type.PairedEnclosureInsertion -> TypingEvent.PairedEnclosureInsertion(typed, startOffset)
}

/**
 * Counts as remote when the current client id is not local or when the application runs as a
 * remote development host.
 */
private fun isRemoteHost() = !ClientId.isLocal(ClientId.currentOrNull) || AppMode.isRemoteDevHost()
