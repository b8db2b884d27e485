// Stand-in for the remote-development host's editor synchronizer: the document version of each editor, raised by edits.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorIdOrNull
import java.util.WeakHashMap

class EditorSynchronizer {
  var version = 0
  fun isVersionEqualTo(version: Int) = this.version == version
}

object BackendEditorHost {
  private val synchronizers = WeakHashMap<Editor, EditorSynchronizer>()
  @JvmStatic @Synchronized fun getSynchronizer(editor: Editor): EditorSynchronizer? =
    editor.editorIdOrNull()?.let { synchronizers.getOrPut(editor) { EditorSynchronizer() } }
}
