/*
 * Shared lookups for local library inspections: map a build file's declared dependencies by
 * package, keep those with a malicious checker status, and find the dependency model id of the
 * module that owns the file.
 */
package com.intellij.packageChecker.inspection

import com.intellij.openapi.project.Project
import com.intellij.packageChecker.api.PackageDeclaration
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.PackageService
import com.intellij.psi.PsiFile
import org.jetbrains.security.package_.Package

/**
 * Returns null when the model's modules are not loaded yet or no module has this file as its build
 * file.
 */
fun getModuleId(file: PsiFile, project: Project): String? {
  val modulesValue = ProjectDependenciesModelImpl.getInstance(project).modules.value
  return modulesValue?.find { it.buildFile == file.virtualFile }?.id
}

/**
 * If two declarations share a package, associateBy keeps the last one.
 */
fun getDeclaredDependencies(file: PsiFile, service: PackageService) =
  service.declaredDependencies(file).associateBy { it.pkg }

/**
 * Statuses of any other kind are dropped, so the result holds only Malicious entries, at most one
 * per distinct package.
 */
fun findMaliciousPackages(declaredDependencies: Map<Package, PackageDeclaration>, packageChecker: PackageChecker): List<Malicious> =
  declaredDependencies.keys.mapNotNull { packageChecker.packageStatus(it) as? Malicious }
