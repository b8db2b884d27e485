package com.intellij.packageChecker.python

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.LibraryDependency
import com.intellij.packageChecker.model.PreProcessedVulnerablePath
import com.jetbrains.python.packaging.PyPackage
import org.jetbrains.security.package_.Package

/** A package installed in a module's Python SDK; a vulnerable element is named by its path parts joined with dots. */
class PythonLibraryDependency(private val pyPackage: PyPackage) : LibraryDependency {
  override fun getVulnerableElementQualifiedNames(project: Project, path: PreProcessedVulnerablePath): Set<String> =
    setOf(path.parts.joinToString("."))

  override fun createPackage(): Package = PythonBuildFileProvider.getPackageFromPyPackage(pyPackage)
}
