// Stand-in for the host platform's caret model and caret listeners: each editor has one caret whose moves are reported.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import java.util.WeakHashMap

class CaretModel(private val editor: Editor) {
  private val listeners = mutableListOf<CaretListener>()
  val currentCaret: CaretModel get() = this
  var offset: Int = 0
    private set

  fun addCaretListener(listener: CaretListener) { listeners += listener }
  fun moveToOffset(offset: Int) {
    this.offset = offset
    listeners.toList().forEach { it.caretPositionChanged(CaretEvent(editor, offset)) }
  }
}

private val caretModels = WeakHashMap<Editor, CaretModel>()
internal fun caretModelOf(editor: Editor): CaretModel = synchronized(caretModels) { caretModels.getOrPut(editor) { CaretModel(editor) } }
