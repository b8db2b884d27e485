// Stand-in for small host platform utilities.
package com.intellij.util

enum class LineSeparator(val separatorString: String) {
  LF("\n"), CRLF("\r\n"), CR("\r");

  companion object {
    @JvmStatic fun getSystemLineSeparator(): LineSeparator = if (System.lineSeparator() == "\r\n") CRLF else LF
  }
}
