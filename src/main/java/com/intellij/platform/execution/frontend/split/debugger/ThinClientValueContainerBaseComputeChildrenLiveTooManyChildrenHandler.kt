/*
 * Tells the tree node how many children remain. When more are requested, it fires the live list's
 * getNextChildren signal, unless the lifetime has already ended.
 */
package com.intellij.platform.execution.frontend.split.debugger

import com.intellij.xdebugger.frame.XCompositeNode
import com.jetbrains.codeWithMe.model.CodeWithMeChildrenListLive
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive

internal class ThinClientValueContainerBaseComputeChildrenLiveTooManyChildrenHandler(
  private val node: XCompositeNode,
  private val lifetime: Lifetime,
  private val live: CodeWithMeChildrenListLive,
) : (Int) -> Unit {
  override fun invoke(remaining: Int) =
    node.tooManyChildren(remaining) {
      if (lifetime.isNotAlive) return@tooManyChildren
      live.getNextChildren.fire(Unit)
    }
}
