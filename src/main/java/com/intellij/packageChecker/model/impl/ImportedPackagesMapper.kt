/*
 * Passes only the imported field of each ProjectPackages value to the wrapped collector, null
 * included, so each upstream value produces one downstream emission.
 */
package com.intellij.packageChecker.model.impl

import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.security.package_.Package

internal class ImportedPackagesMapper(
    private val collector: FlowCollector<Set<Package>?>
) : FlowCollector<ProjectDependenciesModelImpl.ProjectPackages> {

    override suspend fun emit(value: ProjectDependenciesModelImpl.ProjectPackages) = collector.emit(value.imported)
}
