package com.intellij.packageChecker.go

import com.goide.vgo.project.workspaceModel.entities.VgoDependencyEntity
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.flow.FlowCollector

/** A workspace change of Go dependencies refreshes the modules' vulnerable API data and the model. */
internal class GoProjectDependenciesModelWorkspaceListener(private val model: GoProjectDependenciesModel) : FlowCollector<VersionedStorageChange> {
  override suspend fun emit(value: VersionedStorageChange) {
    val changes = value.getChanges(VgoDependencyEntity::class.java)
    if (changes.isEmpty()) return
    model.refreshVulnerableApiService(value, changes)
    model.refresh()
  }
}
