package com.intellij.packageChecker.go

import com.goide.vgo.project.VgoDependency
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.PreProcessedVulnerablePath
import org.jetbrains.security.package_.Package

/** A required Go module; a vulnerable element is named by its path parts joined with dots. */
class GoLibraryDependency(private val dependency: VgoDependency) : LibraryDependency {
  override fun getVulnerableElementQualifiedNames(project: Project, path: PreProcessedVulnerablePath): Set<String> =
    setOf(path.parts.joinToString("."))

  override fun createPackage(): Package? = toPackage(dependency)
}
