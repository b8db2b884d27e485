package com.intellij.packageChecker.javascript

import com.intellij.openapi.application.readAction
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.flow.FlowCollector

/** On each workspace change, reads the installed packages again and refreshes the model when they changed. */
internal class NpmProjectDependenciesModelWorkspaceListener(private val model: NpmProjectDependenciesModel) : FlowCollector<VersionedStorageChange> {
  override suspend fun emit(value: VersionedStorageChange) {
    val imported = readAction { model.getImportedPackages() }
    if (imported != model.importedPackages) {
      model.importedPackages = imported
      model.refresh(model.project)
    }
  }
}
