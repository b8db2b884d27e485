package com.intellij.packageChecker.toolwindow.tree.panel

import com.intellij.packageChecker.model.ModuleModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits exactly one value downstream per upstream value, so order and count are preserved.
 */
internal class FillTabWithElementsMappedCollector<T>(private val downstream: FlowCollector<Set<ModuleModel>>) : FlowCollector<T?> {
    override suspend fun emit(value: T?) {
        // a missing set is passed on as an empty one
        return downstream.emit((value as Set<ModuleModel>?) ?: emptySet())
    }
}
