// Stand-in for the host platform's diff previews: a preview file over a provider, and the change-view request processor
// (its changes, the selected one and the viewer showing it).
package com.intellij.openapi.vcs.changes

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.editor.DiffEditorViewer
import com.intellij.diff.editor.DiffViewerVirtualFile

interface DiffPreviewProvider

interface ChainBackedDiffPreviewProvider : DiffPreviewProvider {
  fun createDiffRequestChain(): DiffRequestChain?
}

class PreviewDiffVirtualFile(val provider: DiffPreviewProvider) : DiffViewerVirtualFile("Preview")

class ChangeViewDiffRequestProcessor(private val changes: List<Any>, var currentChange: Any?, var activeViewer: Any?) : DiffEditorViewer {
  fun iterateAllChanges(): List<Any> = changes
}
