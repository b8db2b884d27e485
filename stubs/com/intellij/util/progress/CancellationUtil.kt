// Stand-in for the host platform's CancellationUtil: a sleep that stops when the running task is cancelled.
package com.intellij.util.progress

import com.intellij.openapi.progress.ProcessCanceledException

object CancellationUtil {
  @JvmStatic fun sleepCancellable(millis: Long) {
    try {
      Thread.sleep(millis)
    }
    catch (e: InterruptedException) {
      throw ProcessCanceledException()
    }
  }
}
