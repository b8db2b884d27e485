/*
 * Wraps the declared and imported package sets into one ProjectPackages value after logging their
 * sizes; either set may be null, which the log shows as "null".
 */
package com.intellij.packageChecker.model.impl

import org.jetbrains.security.package_.Package

private suspend fun combineAllPackages(
    declaredPackages: Set<Package>?,
    importedPackages: Set<Package>?
): ProjectDependenciesModelImpl.ProjectPackages {
    logger.info("Count of declared packages: ${declaredPackages?.size}, imported packages: ${importedPackages?.size}")
    return ProjectDependenciesModelImpl.ProjectPackages(declaredPackages, importedPackages)
}
