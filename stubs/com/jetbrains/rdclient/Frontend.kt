// Stand-in for the thin client's text-control extension processors, highlighter extension handlers and text-control editors.
package com.jetbrains.rdclient.editors.extensionProcessors

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Editor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.util.lifetime.Lifetime

interface TextControlExtensionProcessor {
  fun process(editor: Editor, textControlToSubscribe: TextControlModel, appSession: ClientAppSession, lifetime: Lifetime, actualTextControlId: TextControlId)
}
