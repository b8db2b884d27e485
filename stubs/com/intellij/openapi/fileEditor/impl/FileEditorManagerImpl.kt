// Stand-in for the host platform's file editor manager implementation and its editor windows (none open).
package com.intellij.openapi.fileEditor.impl

import com.intellij.openapi.fileEditor.FileEditorManager
import javax.swing.JComponent

class FileEditorManagerImpl : FileEditorManager() {
  val splitters = EditorsSplitters()
}

class EditorsSplitters {
  val currentWindow: EditorWindow? get() = null
}

class EditorWindow(val tabbedPane: EditorTabbedContainer?)

class EditorTabbedContainer(val tabs: JComponent)
