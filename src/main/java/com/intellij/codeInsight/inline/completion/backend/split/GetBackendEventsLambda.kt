/*
 * Streams the backend inline completion handler's events over RPC for the editor named by an id.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import fleet.rpc.core.RpcFlow
import fleet.rpc.core.toRpc

private class GetBackendEventsLambda(private val editorId: EditorId) {
    suspend operator fun invoke(): RpcFlow<InlineCompletionBackendEvent> {
        // An unknown editor, or an editor with no handler, gives an empty flow instead of failing.
        val editor = editorId.findEditorOrNull() ?: return RpcFlow.empty()
        val handler = BackendInlineCompletionHandler.getOrNull(editor) ?: return RpcFlow.empty()
        return handler.backendEvents.toRpc()
    }
}
