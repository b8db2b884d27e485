package com.intellij.platform.vcs.frontend.split.diff

import com.intellij.diff.tools.util.FoldingModelSupport
import com.jetbrains.rd.ide.model.DiffFoldingDescriptionRequest

internal class DiffFoldingDescriptionFetcher(
  private val viewer: FrontendTwoSideDiffViewer,
  private val request: DiffFoldingDescriptionRequest
) {
  // Asks the backend for the folded range description; a missing reply yields no description
  suspend fun getDescription(): FoldingModelSupport.FoldedRangeDescription? {
    val response = viewer.vcsModel.getFoldingDescription.startSuspending(request)
    return response?.let {
      FoldingModelSupport.FoldedRangeDescription(it.description, it.anchorLine)
    }
  }
}
