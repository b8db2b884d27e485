/*
 * Handles change events from a live children list by passing each added batch of child models to
 * addChildrenWithGroups, which fills the tree node.
 */
package com.intellij.platform.execution.frontend.split.debugger

import com.intellij.openapi.diagnostic.Logger
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.frame.XCompositeNode
import com.jetbrains.codeWithMe.model.ImmutableListChildrenWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableList

internal class ThinClientValueContainerBaseComputeChildrenLiveListChangeHandler(
  private val session: XDebugSession,
  private val lifetime: Lifetime,
  private val node: XCompositeNode,
  private val logger: Logger,
) : (IViewableList.Event<ImmutableListChildrenWrapper>) -> Unit {
  /**
   * Only Add is accepted: any other event, such as a removal or update, throws
   * IllegalArgumentException, so the list may only grow by appends.
   */
  override fun invoke(event: IViewableList.Event<ImmutableListChildrenWrapper>) =
    when (event) {
      is IViewableList.Event.Add -> ThinClientValueContainerBase.addChildrenWithGroups(event.newValue.list, session, lifetime, node, logger)
      else -> throw IllegalArgumentException("Only Add event is allowed for live children list, received event: $event")
    }
}
