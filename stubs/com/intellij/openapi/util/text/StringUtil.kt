// Stand-in for the host platform's string helpers.
package com.intellij.openapi.util.text

object StringUtil {
  /** Cuts [text] to [maxLength] characters with an ellipsis, keeping [suffixLength] characters of its end. */
  @JvmStatic fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    val prefixLength = maxLength - suffixLength - 1
    return text.take(prefixLength) + "…" + text.takeLast(suffixLength)
  }
}
