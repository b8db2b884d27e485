/*
 * Bridges Netty futures into coroutines: the caller suspends until the future completes, then gets
 * its result, or has its failure cause thrown.
 */
package com.intellij.station.comms.common.netty.util

import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> Future<T>.awaitSuspend(): T = suspendCancellableCoroutine { cont ->
  addListener(object : GenericFutureListener<Future<in T>> {
    override fun operationComplete(future: Future<in T>) {
      // The listener runs only once the future is done, so get() here returns at once without
      // blocking.
      if (future.isSuccess) {
        @Suppress("UNCHECKED_CAST")
        cont.resume(future.get() as T)
      } else {
        cont.resumeWithException(future.cause())
      }
    }
  })
}
