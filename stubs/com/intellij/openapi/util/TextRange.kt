// Stand-in for the host platform's TextRange: a half-open range of offsets.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
  val length: Int get() = endOffset - startOffset
  fun shiftRight(delta: Int) = TextRange(startOffset + delta, endOffset + delta)
  fun substring(text: String): String = text.substring(startOffset, endOffset)
  fun contains(offset: Int) = offset in startOffset until endOffset
}
