// Stand-in for the host platform's ElementFilter: decides which tree elements are shown.
package com.intellij.ui.speedSearch

interface ElementFilter<T> {
  fun shouldBeShowing(value: T): Boolean
}
