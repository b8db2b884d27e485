// Stand-in for the protocol framework's lifetimes: a lifetime runs its termination actions (nested ones first, newest first) once.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = mutableListOf<() -> Unit>()
  var isAlive: Boolean = true
    private set

  @Synchronized fun onTermination(action: () -> Unit) {
    if (isAlive) actions += action else action()
  }

  fun onTerminationIfAlive(action: () -> Unit): Boolean = isAlive.also { if (it) onTermination(action) }

  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { nested ->
    onTermination { nested.terminate() }
  }

  /** Runs [open] now and [close] when the lifetime ends. */
  fun <T> bracket(open: () -> T, close: () -> Unit): T = open().also { onTermination(close) }

  protected fun terminateLifetime() {
    val toRun = synchronized(this) {
      if (!isAlive) return
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
  }

  companion object {
    @JvmStatic val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime get() = this
  fun terminate() = terminateLifetime()
}

/** One lifetime after another: [next] ends the current one. */
class SequentialLifetimes(private val parent: Lifetime) {
  private var current: LifetimeDefinition? = null
  fun next(): LifetimeDefinition { terminateCurrent(); return parent.createNested().also { current = it } }
  fun terminateCurrent() { current?.terminate(); current = null }
}
