// Stand-in for the thin client's map of backend text controls to local editors.
package com.jetbrains.rdclient.editors

import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId

val textControlEditors = HashMap<TextControlId, Editor>()
fun TextControlId.toEditorOrNull(): Editor? = textControlEditors[this]
