// Stand-in for the host platform's diff folding support: the text shown on a folded unchanged block.
package com.intellij.diff.tools.util

object FoldingModelSupport {
  data class FoldedRangeDescription(val description: String, val anchorLine: Int)
}
