// Stand-in for the host platform's caret events.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor

class CaretEvent(val editor: Editor, val offset: Int)

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent)
}
