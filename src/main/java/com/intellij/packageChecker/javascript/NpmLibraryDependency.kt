package com.intellij.packageChecker.javascript

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.PreProcessedVulnerablePath
import org.jetbrains.security.package_.Package

/** A declared npm package; a vulnerable element is named by its path parts joined with dots. */
class NpmLibraryDependency(private val pkg: Package) : LibraryDependency {
  override fun getVulnerableElementQualifiedNames(project: Project, path: PreProcessedVulnerablePath): Set<String> =
    setOf(path.parts.joinToString("."))

  override fun createPackage(): Package = pkg
}
