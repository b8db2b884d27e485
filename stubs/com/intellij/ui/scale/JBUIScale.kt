// Stand-in for the host platform's UI scale: scale 1.
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(value: Float): Float = value
  @JvmStatic fun scale(value: Int): Int = value
}
