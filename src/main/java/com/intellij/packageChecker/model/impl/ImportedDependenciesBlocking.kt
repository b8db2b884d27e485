/*
 * Suspends until the imported-packages stream yields a non-null, non-empty set, then returns that
 * first set; the predicate rules out null.
 */
package com.intellij.packageChecker.model.impl

import kotlinx.coroutines.flow.first

import org.jetbrains.security.package_.Package

private suspend fun ProjectDependenciesModelImpl.importedDependenciesBlocking(): Set<Package> =
    ImportedPackagesFlow(allPackages).first { importedPackages -> importedPackages.hasImportedPackages() }!!
