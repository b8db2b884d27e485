// Stand-in for the host platform's process handler: listeners hear the process's text and its end.
package com.intellij.execution.process

import com.intellij.openapi.util.Key

open class ProcessHandler {
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<ProcessListener>()
  @Volatile var isProcessTerminated = false
    private set

  fun addProcessListener(listener: ProcessListener) { listeners += listener }
  fun notifyTextAvailable(text: String, outputType: Key<*>) = listeners.forEach { it.onTextAvailable(ProcessEvent(this, text), outputType) }
  /**
   * Takes no exit code and calls no processWillTerminate first, both of which the platform's
   * version does.
   */
  fun notifyProcessTerminated() {
    if (isProcessTerminated) return
    isProcessTerminated = true
    listeners.forEach { it.processTerminated(ProcessEvent(this, null)) }
  }
}

class ProcessEvent(val processHandler: ProcessHandler, val text: String?)

interface ProcessListener {
  fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {}
  fun processTerminated(event: ProcessEvent) {}
}

object ProcessOutputTypes {
  @JvmField val STDOUT = Key<Any>("stdout")
  @JvmField val STDERR = Key<Any>("stderr")
}
