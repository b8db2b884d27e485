// Stand-in for the host platform's inline-completion core: events, typing events, requests, providers, sessions, usage finish types.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.psi.PsiFile

data class InlineCompletionProviderID(val id: String)

sealed class TypingEvent(val typed: String, val range: TextRange) {
  class OneSymbol(val symbol: Char, val offset: Int) : TypingEvent(symbol.toString(), TextRange(offset, offset + 1))
  class NewLine(typed: String, range: TextRange) : TypingEvent(typed, range)
  class PairedEnclosureInsertion(typed: String, val offset: Int) : TypingEvent(typed, TextRange(offset, offset + typed.length))
  override fun equals(other: Any?) = other is TypingEvent && other.javaClass == javaClass && other.typed == typed && other.range == range
  override fun hashCode() = typed.hashCode() * 31 + range.hashCode()
}

interface InlineCompletionEvent {
  data class DirectCall(val editor: Editor, val caret: CaretModel) : InlineCompletionEvent
  data class DocumentChange(val typing: TypingEvent, val editor: Editor) : InlineCompletionEvent
  data class Backspace(val editor: Editor) : InlineCompletionEvent
  data class InsertNextWord(val editor: Editor) : InlineCompletionEvent
  data class InsertNextLine(val editor: Editor) : InlineCompletionEvent
  data class LookupCancelled(val editor: Editor, val event: LookupEvent) : InlineCompletionEvent
  data class LookupChange(val editor: Editor, val event: LookupEvent) : InlineCompletionEvent
  data class SuggestionInserted(val editor: Editor, val providerId: InlineCompletionProviderID, val context: Any?) : InlineCompletionEvent
  data class TemplateInserted(val editor: Editor) : InlineCompletionEvent
  class ManualCall(val editor: Editor, val providerId: InlineCompletionProviderID, val additionalData: UserDataHolderBase) : InlineCompletionEvent {
    companion object
  }
}

class InlineCompletionRequest(val editor: Editor, val file: PsiFile, val offset: Int)

/** A provider; the host's one offers the rest of an earlier word that starts with the word before the caret. */
fun interface InlineCompletionProvider {
  /**
   * Here a provider only returns the text to insert, or null. The platform's provider instead has
   * an id, an isEnabled check for the event, and a suspending getSuggestion that yields a
   * suggestion object.
   */
  fun suggest(request: InlineCompletionRequest): String?

  companion object {
    val providers = mutableListOf(InlineCompletionProvider { request ->
      val before = request.file.text.substring(0, request.offset)
      val prefix = before.takeLastWhile { it.isLetterOrDigit() }
      if (prefix.isEmpty()) null
      else Regex("\\w+").findAll(before.dropLast(prefix.length)).map { it.value }.lastOrNull { it.length > prefix.length && it.startsWith(prefix) }
        ?.substring(prefix.length)
    })
  }
}
