/*
 * Adapts a flow of nullable module sets into a flow of non-null sets by wrapping each downstream
 * collector, so a null set arrives as an empty one.
 */
package com.intellij.packageChecker.toolwindow.tree.panel

import com.intellij.packageChecker.model.ModuleModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FillTabWithElementsMappedFlow(private val upstream: Flow<Set<ModuleModel>?>) : Flow<Set<ModuleModel>> {
    override suspend fun collect(collector: FlowCollector<Set<ModuleModel>>) {
        upstream.collect(FillTabWithElementsMappedCollector(collector))
    }
}
