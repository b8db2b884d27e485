package com.intellij.packageChecker.toolwindow.tree.filter

import com.intellij.packageChecker.toolwindow.tree.nodes.DependencyNode
import com.intellij.ui.speedSearch.ElementFilter

/**
 * Shows the dependencies that are vulnerable themselves or through their dependencies; every node when
 * [isShowSafe] is on. A node that leads to a shown one stays shown.
 */
class ShowSafeFilter : ElementFilter<Any> {
  @Volatile
  var isShowSafe: Boolean = false

  override fun shouldBeShowing(value: Any): Boolean =
    isShowSafe || (value is DependencyNode && value.hasVulnerability(true))
}
