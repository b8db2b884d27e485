// Stand-in for the generated protocol model of the split diff's VCS calls: the backend's folded-block descriptions.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.RdCall

data class DiffFoldingDescriptionRequest(val startLine: Int, val endLine: Int)
data class DiffFoldingDescription(val description: String, val anchorLine: Int)

class DiffVcsModel {
  val getFoldingDescription = RdCall<DiffFoldingDescriptionRequest, DiffFoldingDescription?>()
}
