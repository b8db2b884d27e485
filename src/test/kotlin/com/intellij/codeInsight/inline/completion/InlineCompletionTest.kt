package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionRemoteApiImpl
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.capture
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.fromRpc
import com.intellij.codeInsight.inline.completion.split.rpc.toRpc
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.registerEditor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rdserver.editors.BackendEditorHost
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class InlineCompletionTest {
  private val dir = Files.createTempDirectory("inline").toFile().also { File(it, "Main.kt").writeText("val counter = 1\nval x = cou") }
  private val opened = host.Host.open(dir)
  private val editor = object : Editor { override val project = opened.project }
  private val editorId = registerEditor(editor, opened.psiFile("Main.kt"))
  private val api = BackendInlineCompletionRemoteApiImpl()
  private val sessionId = InlineCompletionSessionId(7)
  private fun request() = InlineCompletionRequestRpc(editorId, sessionId, 27)

  @Test fun suggestionOnlyForCurrentVersionAndKnownEditor() = runBlocking {
    BackendEditorHost.getSynchronizer(editor)!!.version = 3
    assertEquals("nter", api.getBackendSuggestion(request(), 3)?.text)
    assertNull(api.getBackendSuggestion(request(), 2))
    assertNull(api.getBackendSuggestion(InlineCompletionRequestRpc(EditorId(999), sessionId, 27), 3))
  }

  @Test fun hideTooltipAndEvents() = runBlocking {
    api.getBackendSuggestion(request(), 0)
    var seen: Any? = null
    api.invokeTooltipAction(editorId, sessionId, InlineCompletionTooltipAction { seen = it.getData(CommonDataKeys.EDITOR) })
    assertSame(editor, seen)
    api.hideFromFrontend(editorId, sessionId, FinishType.ESCAPE_PRESSED)
    assertNull(InlineCompletionSession.getOrNull(editor))
    assertEquals(listOf(InlineCompletionBackendEvent.Shown(sessionId, "nter"), InlineCompletionBackendEvent.Hidden(sessionId, FinishType.ESCAPE_PRESSED)),
                 api.getBackendEvents(editorId).take(2).toList())
    assertEquals(emptyList<Any>(), api.getBackendEvents(EditorId(999)).toList())
  }

  @Test fun eventsRoundTrip() = runBlocking {
    val lookup = LookupManager.show(editor).apply { currentItem = LookupElement("item") }
    val events = listOf(
      InlineCompletionEvent.DirectCall(editor, editor.caretModel),
      InlineCompletionEvent.DocumentChange(TypingEvent.OneSymbol('a', 3), editor),
      InlineCompletionEvent.DocumentChange(TypingEvent.NewLine("\n  ", TextRange(3, 6)), editor),
      InlineCompletionEvent.DocumentChange(TypingEvent.PairedEnclosureInsertion("()", 4), editor),
      InlineCompletionEvent.Backspace(editor), InlineCompletionEvent.InsertNextWord(editor), InlineCompletionEvent.InsertNextLine(editor),
      InlineCompletionEvent.LookupCancelled(editor, LookupEvent(lookup, true)),
      InlineCompletionEvent.LookupChange(editor, LookupEvent(lookup, lookup.currentItem, '\u0000')),
      InlineCompletionEvent.SuggestionInserted(editor, InlineCompletionProviderID("p"), null),
      InlineCompletionEvent.TemplateInserted(editor))
    for (event in events) assertEquals(event, withContext(kotlinx.coroutines.Dispatchers.Swing) { event.toRpc() }!!.fromRpc())
    val call = InlineCompletionEvent.ManualCall(editor, InlineCompletionProviderID("p"), UserDataHolderBase())
    System.setProperty("host.remoteDev", "true")
    try {
      withContext(kotlinx.coroutines.Dispatchers.Swing) { call.capture() }
      assertSame(call, withContext(kotlinx.coroutines.Dispatchers.Swing) { (call as InlineCompletionEvent).toRpc() }!!.fromRpc())
    } finally { System.clearProperty("host.remoteDev") }
  }
}
