/*
 * Streams the workspace model's change events for the model's project into an
 * NpmProjectDependenciesModelWorkspaceListener, suspending in the given scope until collection
 * ends or the scope is cancelled.
 */
package com.intellij.packageChecker.javascript

import com.intellij.platform.backend.workspace.WorkspaceModel
import kotlinx.coroutines.CoroutineScope

internal class NpmProjectDependenciesModelWorkspaceWatch(private val model: NpmProjectDependenciesModel) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val eventLog = WorkspaceModel.getInstance(model.project).eventLog

    eventLog.collect(collector = NpmProjectDependenciesModelWorkspaceListener(model))
  }
}
