package com.intellij.station.comms.common.netty.util

import io.netty.util.concurrent.Future
import io.netty.util.concurrent.GenericFutureListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

suspend fun <T : Any> Future<T>.awaitSuspend(): T =
    suspendCancellableCoroutine { continuation ->
        addListener(object : GenericFutureListener<Future<T>> {
            override fun operationComplete(future: Future<T>) {
                if (future.isSuccess) {
                    continuation.resume(future.get())
                } else {
                    continuation.resumeWithException(future.cause())
                }
            }
        })
    }
