/*
 * Loads child values for a debugger tree node through remote calls and turns the returned models
 * into tree children. Both compute functions run on the UI thread under the default modality. They
 * start the call only after the node, lifetime and binding checks pass, then hand the result to a
 * closure object. handleResult maps a task result to a callback or to a node error message.
 */
package com.intellij.platform.execution.frontend.split.debugger

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.ModalityUiUtil
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.codeWithMe.model.CodeWithMeChildrenListLive
import com.jetbrains.codeWithMe.model.CodeWithMeValueGroupModel
import com.jetbrains.codeWithMe.model.CodeWithMeValueModel
import com.jetbrains.rd.framework.RdTaskResult
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ValueEntityModelBase
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

object ThinClientValueContainerBase {

  /**
   * Same flow as computeChildren, but the call yields a live children list instead of a fixed list
   * of models.
   */
  fun <T> computeChildrenLive(
    call: RdCall<T, CodeWithMeChildrenListLive>, arg: T,
    session: XDebugSession, lifetime: Lifetime, node: XCompositeNode, logger: Logger,
  ) =
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
      // The checks run inside the scheduled block. If the node becomes obsolete, the lifetime ends
      // or the call is unbound while waiting for the UI thread, nothing is sent.
      if (node.isObsolete) return@invokeLaterIfNeeded
      if (lifetime.isNotAlive) return@invokeLaterIfNeeded
      if (!call.isBound) return@invokeLaterIfNeeded
      call.start(lifetime, arg).result
        .advise(lifetime, ThinClientValueContainerBaseComputeChildrenLiveClosure1x1(node, lifetime, session, logger))
    }

  fun <T> computeChildren(
    call: RdCall<T, List<ValueEntityModelBase>>, arg: T,
    session: XDebugSession, lifetime: Lifetime, node: XCompositeNode, logger: Logger,
  ) =
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState()) {
      if (node.isObsolete) return@invokeLaterIfNeeded
      if (lifetime.isNotAlive) return@invokeLaterIfNeeded
      if (!call.isBound) return@invokeLaterIfNeeded
      call.start(lifetime, arg).result
        .advise(lifetime, ThinClientValueContainerBaseComputeChildrenClosure1x1(node, session, lifetime, logger))
    }

  // set error message in case of failure
  internal fun <R> handleResult(result: RdTaskResult<R>, node: XCompositeNode, block: (R) -> Unit) = when (result) {
    is RdTaskResult.Success -> block(result.value)
    is RdTaskResult.Fault -> node.setErrorMessage(result.error.reasonMessage)
    is RdTaskResult.Cancelled -> node.setErrorMessage("Task was cancelled")
  }

  internal fun addChildrenWithGroups(fields: List<ValueEntityModelBase>, session: XDebugSession, lifetime: Lifetime, node: XCompositeNode, logger: Logger) {
    if (node.isObsolete) return
    val children = XValueChildrenList()
    // Switches once, at the first value. Groups seen before it go to topGroups and groups after it
    // go to bottomGroups, so for [group A, value x, group B], A is shown on top and B at the
    // bottom.
    var hasValues = false
    for (child in fields) {
      when (child) {
        is CodeWithMeValueModel -> {
          hasValues = true
          children.add(ThinClientNamedValue(lifetime, session, child))
        }
        is CodeWithMeValueGroupModel -> {
          val group = ThinClientValueGroup(lifetime, session, child)
          if (!hasValues) {
            children.topGroups.add(group)
          } else {
            children.bottomGroups.add(group)
          }
        }
        else -> {
          // Unknown models are logged and left out, and the rest of the list is still added.
          logger.error("Unknown type of model: ${child::class.java}")
        }
      }
    }
    // True marks this batch as the node's last.
    node.addChildren(children, true)
  }
}
