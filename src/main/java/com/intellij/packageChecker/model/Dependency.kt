package com.intellij.packageChecker.model

import com.intellij.openapi.actionSystem.DataContext
import org.jetbrains.security.package_.Package

/**
 * A package in a module's dependency tree with the packages it brings in.
 */
data class Dependency(
  val pkg: Package,
  val children: Set<Dependency>,
  val dataContext: DataContext = DataContext.EMPTY_CONTEXT,
) {
  /** This package and every package below it. */
  fun pkgs(): List<Package> = listOf(pkg) + children.flatMap { it.pkgs() }
}
