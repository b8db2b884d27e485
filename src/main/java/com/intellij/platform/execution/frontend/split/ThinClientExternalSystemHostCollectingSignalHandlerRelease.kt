package com.intellij.platform.execution.frontend.split

/**
 * Runs when a handler's lifetime ends: takes back the handler's count for [id], so that events of
 * the id are collected again once its last handler is gone.
 */
internal class ThinClientExternalSystemHostCollectingSignalHandlerRelease(
  private val signal: ThinClientExternalSystemHost.CollectingSignal<*>,
  private val id: Long,
) : () -> Unit {
  override fun invoke() {
    synchronized(signal) { signal.counter[id] = signal.counter.getOrDefault(id, 0) - 1 }
  }
}
