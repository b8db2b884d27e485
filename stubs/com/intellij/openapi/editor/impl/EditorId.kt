// Stand-in for the host platform's editor ids: the live editors by id, with the file each shows.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

data class EditorId(val id: Int)

internal val editorFiles = HashMap<Editor, PsiFile>()
private val editors = LinkedHashMap<EditorId, Editor>()

@Synchronized fun registerEditor(editor: Editor, file: PsiFile): EditorId =
  EditorId(editors.size + 1).also { editors[it] = editor; editorFiles[editor] = file }
fun EditorId.findEditorOrNull(): Editor? = synchronized(editors) { editors[this] }
fun Editor.editorIdOrNull(): EditorId? = synchronized(editors) { editors.entries.firstOrNull { it.value === this }?.key }
fun Editor.editorId(): EditorId = editorIdOrNull() ?: error("editor has no id")
