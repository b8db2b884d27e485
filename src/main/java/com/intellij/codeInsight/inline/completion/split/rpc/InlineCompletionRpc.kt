/*
 * Defines the data classes sent over RPC for inline completion, naming each editor by its
 * EditorId. A request carries the session id and an offset, and a suggestion carries its session
 * id and text. Every event subclass exposes editorId so the receiver can resolve the editor first.
 * fromRpc turns a request back into an InlineCompletionRequest, and toRpc tags a suggestion with
 * its editor's id.
 */
package com.intellij.codeInsight.inline.completion.split.rpc

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.openapi.application.readAction
import com.intellij.psi.util.PsiEditorUtil

/**
 * offset is the document position of the request, passed unchanged to InlineCompletionRequest.
 */
data class InlineCompletionRequestRpc(val editorId: EditorId, val sessionId: InlineCompletionSessionId, val offset: Int)

data class SignedInlineCompletionSuggestionRpc(val editorId: EditorId, val sessionId: InlineCompletionSessionId, val text: String)

/**
 * Each subclass carries editorId; ManualCall carries only a registry id in place of the call
 * itself.
 */
sealed class InlineCompletionEventRpc {
  abstract val editorId: EditorId
  data class DirectCall(override val editorId: EditorId) : InlineCompletionEventRpc()
  data class DocumentChange(override val editorId: EditorId, val typingEvent: TypingEventRpc) : InlineCompletionEventRpc()
  data class Backspace(override val editorId: EditorId) : InlineCompletionEventRpc()
  data class InsertNextWord(override val editorId: EditorId) : InlineCompletionEventRpc()
  data class InsertNextLine(override val editorId: EditorId) : InlineCompletionEventRpc()
  data class LookupCancelled(override val editorId: EditorId, val cancelledExplicitly: Boolean) : InlineCompletionEventRpc()
  data class LookupChange(override val editorId: EditorId) : InlineCompletionEventRpc()
  data class SuggestionInserted(override val editorId: EditorId, val providerId: String) : InlineCompletionEventRpc()
  data class TemplateInserted(override val editorId: EditorId) : InlineCompletionEventRpc()
  data class ManualCall(override val editorId: EditorId, val id: Int) : InlineCompletionEventRpc()
}

/**
 * typed holds the inserted text, and type picks which TypingEvent is rebuilt from it.
 */
data class TypingEventRpc(val typed: String, val startOffset: Int, val endOffset: Int, val type: Type) {
  enum class Type { OneSymbol, NewLine, PairedEnclosureInsertion }
}

/**
 * Gives null when the editor is gone or has no PSI file; the file is read inside a read action.
 */
suspend fun InlineCompletionRequestRpc.fromRpc(): InlineCompletionRequest? {
  val editor = editorId.findEditorOrNull() ?: return null
  val file = readAction { PsiEditorUtil.getPsiFile(editor) } ?: return null
  return InlineCompletionRequest(editor, file, offset)
}

/**
 * Pairs the suggestion's session id and text with the id of the editor it is meant for.
 */
fun SignedInlineCompletionSuggestion.toRpc(editor: Editor) = SignedInlineCompletionSuggestionRpc(editor.editorId(), sessionId, text)
