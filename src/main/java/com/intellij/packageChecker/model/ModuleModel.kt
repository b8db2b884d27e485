package com.intellij.packageChecker.model

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.security.package_.Package

/**
 * One module of a build system's dependency model: its build file and its dependency trees.
 */
interface ModuleModel {
  val id: String
  val platformModule: Module?
  val buildFile: VirtualFile?
  val dependencies: Set<Dependency>
  val parentModuleName: String
  val dataContext: DataContext

  /** Every package in the module's dependency trees, direct and transitive. */
  val declaredPackages: Set<Package>
    get() = dependencies.flatMapTo(mutableSetOf()) { it.pkgs() }
}
