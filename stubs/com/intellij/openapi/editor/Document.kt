// Stand-in for the host platform's document and editor factory: editor text with listeners, and plain editors over it.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import java.util.WeakHashMap
import javax.swing.JScrollPane

class Document {
  private val text = StringBuilder()
  private val listeners = mutableListOf<DocumentListener>()
  var cyclicBufferSize = -1
    private set
  var undoEnabled = true
  val textLength: Int get() = text.length
  val charsSequence: CharSequence get() = text
  /**
   * The size is only stored, and the text is never trimmed, whereas the platform's document drops
   * its oldest lines once they exceed the buffer size.
   */
  fun setCyclicBufferSize(size: Int) { cyclicBufferSize = size }
  fun addDocumentListener(listener: DocumentListener) { listeners += listener }
  /**
   * No write action is required here, while the platform's document asserts write access for every
   * change.
   */
  fun insertString(offset: Int, s: String) {
    val event = DocumentEvent(this, offset, s.length)
    listeners.forEach { it.beforeDocumentChange(event) }
    text.insert(offset, s)
    listeners.forEach { it.documentChanged(event) }
  }
}

private val documents = WeakHashMap<Editor, Document>()
internal fun documentOf(editor: Editor) = synchronized(documents) { documents.getOrPut(editor) { Document() } }
internal fun isDisposedEditor(editor: Editor) = editor is PlainEditor && editor.disposed

private class PlainEditor(override val project: Project?, document: Document) : EditorEx {
  override val scrollPane = JScrollPane()
  var disposed = false
  init { synchronized(documents) { documents[this] = document } }
}

class EditorFactory {
  fun createViewer(document: Document, project: Project?): Editor = PlainEditor(project, document)
  fun releaseEditor(editor: Editor) { (editor as? PlainEditor)?.disposed = true }
  companion object { private val instance = EditorFactory(); @JvmStatic fun getInstance() = instance }
}
