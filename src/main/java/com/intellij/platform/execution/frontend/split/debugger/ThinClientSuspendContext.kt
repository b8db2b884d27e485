/*
 * Adapts a remote suspend-context model to the debugger's XSuspendContext. The active stack is
 * wrapped once at construction. The full list of stacks is fetched on request by starting the
 * model's computeStacks call and passing its result to a closure object. Later requests reuse
 * myExecutionStackCache whenever it is not empty.
 */
package com.intellij.platform.execution.frontend.split.debugger

import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XSuspendContext
import com.jetbrains.codeWithMe.model.CodeWithMeExecutionStackModel
import com.jetbrains.codeWithMe.model.CodeWithMeSuspendContextModel
import com.jetbrains.rd.util.lifetime.Lifetime

class ThinClientSuspendContext(
  internal val lifetime: Lifetime,
  internal val session: XDebugSession,
  private val suspendContextModel: CodeWithMeSuspendContextModel,
) : XSuspendContext() {

  /**
   * Null when the model reports no active stack; otherwise the model is cast to
   * CodeWithMeExecutionStackModel and wrapped.
   */
  internal val myActiveExecutionStack: ThinClientExecutionStack? =
    suspendContextModel.activeStack?.let { ThinClientExecutionStack(lifetime, session, it as CodeWithMeExecutionStackModel) }

  internal val myExecutionStackCache = mutableListOf<ThinClientExecutionStack>()

  override fun getActiveExecutionStack(): XExecutionStack? = myActiveExecutionStack

  /**
   * Always throws NotImplementedError; stacks are only obtainable through computeExecutionStacks.
   */
  override fun getExecutionStacks(): Nothing = TODO("do not use this method")

  override fun computeExecutionStacks(container: XExecutionStackContainer) {
    // Stacks were already computed: hand out the cached ones
    synchronized(myExecutionStackCache) {
      // The check runs under the list's lock. A non-empty cache returns at once without a remote
      // call, and true marks the batch as the last.
      if (myExecutionStackCache.isNotEmpty()) {
        container.addExecutionStack(myExecutionStackCache, true)
        return
      }
    }
    suspendContextModel.computeStacks.start(lifetime, Unit).result.advise(lifetime, ThinClientSuspendContextComputeExecutionStacksClosure2(this, container))
  }
}
