// Stand-in for the host platform's undo switch.
package com.intellij.openapi.command.undo

import com.intellij.openapi.editor.Document

object UndoUtil { @JvmStatic fun disableUndoFor(document: Document) { document.undoEnabled = false } }
