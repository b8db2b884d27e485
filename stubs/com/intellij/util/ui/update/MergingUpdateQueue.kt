// Stand-in for the host platform's merging update queue: updates with the same identity queued within the span run
// once, on the Swing thread, after the span; nothing runs after the parent is disposed.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent
import javax.swing.Timer

abstract class Update(val identity: Any) : Runnable {
  companion object {
    @JvmStatic fun create(identity: Any, runnable: Runnable): Update = object : Update(identity) { override fun run() = runnable.run() }
  }
}

class MergingUpdateQueue(val name: String, span: Int, isActive: Boolean, modalityComponent: JComponent?, parent: Disposable?) : Disposable {
  private val pending = LinkedHashMap<Any, Update>()
  private var disposed = false
  private val timer = Timer(span) { flush() }.apply { isRepeats = false }

  init { parent?.let { Disposer.register(it, this) } }

  fun queue(update: Update) {
    synchronized(pending) { if (disposed) return; pending[update.identity] = update }
    timer.restart()
  }

  private fun flush() = synchronized(pending) { pending.values.toList().also { pending.clear() } }.forEach { it.run() }

  override fun dispose() {
    synchronized(pending) { disposed = true; pending.clear() }
    timer.stop()
  }
}
