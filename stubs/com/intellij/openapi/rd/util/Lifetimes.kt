// Stand-in for the host platform's lifetime coroutine helpers: a coroutine on the Swing thread, cancelled when the lifetime ends.
package com.intellij.openapi.rd.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing

@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun Lifetime.launchOnUi(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> Unit): Job {
  if (!isAlive) return Job().apply { cancel() }
  val job = GlobalScope.launch(Dispatchers.Swing + context, block = block)
  onTermination { job.cancel() }
  return job
}
