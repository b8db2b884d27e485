// Stand-in for the host platform's diff virtual files (a diff shown in an editor tab) and the diff editor.
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequest
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.DiffRequestProducer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

abstract class DiffViewerVirtualFile(name: String) : VirtualFile(File(name))

class SimpleDiffVirtualFile(val request: DiffRequest) : DiffViewerVirtualFile(request.title)

class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : DiffViewerVirtualFile(name)

abstract class DiffVirtualFileWithProducers(name: String) : DiffViewerVirtualFile(name) {
  abstract fun collectDiffProducers(selectedOnly: Boolean): List<DiffRequestProducer>?
}

/** What a diff editor shows: a request processor. */
interface DiffEditorViewer

class DiffEditorViewerFileEditor(override val file: VirtualFile, val editorViewer: DiffEditorViewer) : FileEditor
