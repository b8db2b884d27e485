// Stand-in for the host platform's plain progress indicator.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator

/**
 * This lacks the platform indicator's start, stop and running state.
 */
open class ProgressIndicatorBase : ProgressIndicator {
  override var text: String? = null
  override var text2: String? = null
  override var fraction: Double = 0.0
  override var isIndeterminate: Boolean = true
  @Volatile override var isCanceled: Boolean = false
  override fun cancel() { isCanceled = true }
}
