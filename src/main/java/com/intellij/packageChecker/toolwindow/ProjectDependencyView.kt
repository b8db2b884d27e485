package com.intellij.packageChecker.toolwindow

import com.intellij.packageChecker.toolwindow.tree.filter.ShowSafeFilter
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.security.package_.Package

/** A view of the project's dependencies: its filter, its selection, and what it does when statuses change. */
interface ProjectDependencyView {
  val showSafeFilter: ShowSafeFilter
  val selectedPackage: MutableStateFlow<ModuleWithPackage?>

  /** Redraws the view from the current statuses. */
  fun vulnerabilityUpdate()

  /** Package statuses changed ([cache]: package to status name); the view redraws. */
  fun cacheChanged(cache: Map<Package, String>) = vulnerabilityUpdate()
}
