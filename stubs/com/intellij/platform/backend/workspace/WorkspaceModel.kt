// Stand-in for the host's workspace model: the project's flow of storage changes, which the build-system
// stand-ins fire when the libraries they read change on disk.
package com.intellij.platform.backend.workspace

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.platform.workspace.storage.EntityStorage
import com.intellij.platform.workspace.storage.VersionedStorageChange
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

class WorkspaceModel(private val project: Project) {
  private val events = MutableSharedFlow<VersionedStorageChange>(extraBufferCapacity = 64)
  val eventLog: SharedFlow<VersionedStorageChange> = events

  /** Delivers a change of [changes] to the collectors of [eventLog]. */
  fun changed(changes: List<EntityChange<*>>) {
    events.tryEmit(VersionedStorageChange(EntityStorage(project), changes))
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): WorkspaceModel = project.service()
  }
}
