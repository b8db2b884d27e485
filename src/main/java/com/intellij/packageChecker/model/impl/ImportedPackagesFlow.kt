/*
 * Turns a stream of ProjectPackages into a stream of their imported sets by collecting the
 * upstream through an ImportedPackagesMapper that wraps the downstream collector.
 */
package com.intellij.packageChecker.model.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import org.jetbrains.security.package_.Package

internal class ImportedPackagesFlow(
    private val upstream: Flow<ProjectDependenciesModelImpl.ProjectPackages>
) : Flow<Set<Package>?> {

    override suspend fun collect(collector: FlowCollector<Set<Package>?>) =
        upstream.collect(ImportedPackagesMapper(collector))
}
