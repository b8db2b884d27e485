// Host stand-in: the front end of inline completion. `inline-editor` opens an editor over a file of the folder; the
// other commands call the backend's remote API on it, as the RPC client does, or send it events over their RPC form.
package host

import com.intellij.codeInsight.inline.completion.InlineCompletionEvent
import com.intellij.codeInsight.inline.completion.InlineCompletionProviderID
import com.intellij.codeInsight.inline.completion.TypingEvent
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.rpc.fromRpc
import com.intellij.codeInsight.inline.completion.split.rpc.toRpc
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupEvent
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.registerEditor
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.util.UserDataHolderBase
import com.jetbrains.rdserver.editors.BackendEditorHost
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

val INLINE_COMMANDS = setOf("inline-editor", "inline-request", "inline-hide", "inline-tooltip", "inline-events", "inline-event")

private class InlineState(val editor: Editor, val id: EditorId, var session: InlineCompletionSessionId = InlineCompletionSessionId(1))
private val inlineStates = java.util.WeakHashMap<Host, InlineState>()

fun Host.inlineCommand(command: List<String>) = runBlocking {
  val args = command.drop(1)
  val options = args.dropWhile { it !in setOf("version", "session", "editor") }.chunked(2).associate { it[0] to it.getOrNull(1) }
  val api = service<BackendInlineCompletionRemoteApi>()
  if (command[0] == "inline-editor") return@runBlocking openInlineEditor(args)
  val state = inlineStates[this@inlineCommand] ?: throw CommandFailure("no editor: run inline-editor FILE first")
  val editorId = options["editor"]?.let { EditorId(it.toNumber("editor").toInt()) } ?: state.id
  options["session"]?.let { state.session = InlineCompletionSessionId(it.toNumber("session")) }
  when (command[0]) {
    "inline-request" -> {
      val offset = args.firstOrNull()?.toIntOrNull() ?: throw CommandFailure("inline-request OFFSET [version V] [session S] [editor ID]")
      val version = options["version"]?.toNumber("version")?.toInt() ?: BackendEditorHost.getSynchronizer(state.editor)!!.version
      val suggestion = api.getBackendSuggestion(com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc(editorId, state.session, offset), version)
      println(suggestion?.let { "suggestion: \"${it.text}\" editor=${it.editorId.id} session=${it.sessionId.id}" } ?: "suggestion: none")
    }
    "inline-hide" -> {
      api.hideFromFrontend(editorId, state.session, args.firstOrNull()?.toConstant<FinishType>("inline-hide") ?: FinishType.ESCAPE_PRESSED)
      println("session: ${InlineCompletionSession.getOrNull(state.editor)?.let { "${it.id.id} active=${it.isActive}" } ?: "none"}")
    }
    "inline-tooltip" -> api.invokeTooltipAction(editorId, state.session, InlineCompletionTooltipAction { context ->
      println("tooltip action: project=${context.getData(CommonDataKeys.PROJECT)?.name} editor=${(context.getData(CommonDataKeys.EDITOR) === state.editor)}" +
              " file=${context.getData(CommonDataKeys.PSI_FILE)?.name}")
    })
    "inline-events" -> {
      val events = mutableListOf<Any>() // the stream stays open: what it sent within half a second
      withTimeoutOrNull(500) { api.getBackendEvents(editorId).collect { events += it } }
      if (events.isEmpty()) println("backend events: none") else events.forEach { println("backend event: $it") }
    }
    "inline-event" -> for (kind in args.flatMap { if (it == "all") EVENT_KINDS else listOf(it) }) {
      val event = eventOf(kind, state.editor)
      // Every event is sent through the general RPC form; a manual call is registered under an id on a remote-development host.
      val rpc = withContext(Dispatchers.Swing) { event.toRpc() }
      val back = rpc?.fromRpc()
      println("event $kind: ${when { back === event -> "same object"; back == event -> "equal"; back == null -> "none"; else -> "differs: $back" }}")
    }
  }
}

private val EVENT_KINDS = listOf("direct", "typing", "newline", "paired", "backspace", "next-word", "next-line", "lookup-cancelled",
                                 "lookup-change", "suggestion-inserted", "template-inserted", "manual")

private fun eventOf(kind: String, editor: Editor): InlineCompletionEvent {
  // LookupElement is built here straight from its text; the platform's LookupElement is abstract,
  // so a real lookup item comes from a subclass such as LookupElementBuilder.
  fun lookup() = LookupManager.getActiveLookup(editor) ?: LookupManager.show(editor).apply { currentItem = LookupElement("item") }
  return when (kind) {
    "direct" -> InlineCompletionEvent.DirectCall(editor, editor.caretModel)
    "typing" -> InlineCompletionEvent.DocumentChange(TypingEvent.OneSymbol('a', 3), editor)
    "newline" -> InlineCompletionEvent.DocumentChange(TypingEvent.NewLine("\n  ", TextRange(3, 6)), editor)
    "paired" -> InlineCompletionEvent.DocumentChange(TypingEvent.PairedEnclosureInsertion("()", 4), editor)
    "backspace" -> InlineCompletionEvent.Backspace(editor)
    "next-word" -> InlineCompletionEvent.InsertNextWord(editor)
    "next-line" -> InlineCompletionEvent.InsertNextLine(editor)
    "lookup-cancelled" -> InlineCompletionEvent.LookupCancelled(editor, LookupEvent(lookup(), true))
    "lookup-change" -> lookup().let { InlineCompletionEvent.LookupChange(editor, LookupEvent(it, it.currentItem, '\u0000')) }
    "suggestion-inserted" -> InlineCompletionEvent.SuggestionInserted(editor, InlineCompletionProviderID("host"), null)
    "template-inserted" -> InlineCompletionEvent.TemplateInserted(editor)
    "manual" -> InlineCompletionEvent.ManualCall(editor, InlineCompletionProviderID("host"), UserDataHolderBase())
    else -> throw CommandFailure("inline-event ${EVENT_KINDS.joinToString("|")}|all")
  }
}

private fun Host.openInlineEditor(args: List<String>) {
  val path = args.firstOrNull() ?: throw CommandFailure("inline-editor FILE [VERSION]")
  // Only the project is overridden, so the Editor of this stub must give every other member a
  // body; the platform's Editor is an interface whose document, caret model, component and other
  // members an implementation has to supply.
  val editor = object : Editor { override val project = this@openInlineEditor.project }
  val id = registerEditor(editor, psiFile(path))
  args.getOrNull(1)?.let { BackendEditorHost.getSynchronizer(editor)!!.version = it.toNumber("version").toInt() }
  inlineStates[this] = InlineState(editor, id)
  println("editor: ${id.id} $path version=${BackendEditorHost.getSynchronizer(editor)!!.version}")
}
