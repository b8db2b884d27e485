// Stand-in for the host's workspace storage: a storage snapshot that resolves modules, and its changes.
package com.intellij.platform.workspace.storage

import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.jps.entities.ModuleId

class EntityStorage(val project: Project) {
  /**
   * Builds a fresh entity from the module manager's current modules, not from a fixed snapshot of
   * the storage.
   */
  fun resolve(id: ModuleId): ModuleEntity? = ModuleManager.getInstance(project).findModuleByName(id.name)?.let { ModuleEntity(it.name) }
}

sealed class EntityChange<T> {
  class Added<T>(val newEntity: T) : EntityChange<T>()
  class Removed<T>(val oldEntity: T) : EntityChange<T>()
  class Replaced<T>(val oldEntity: T, val newEntity: T) : EntityChange<T>()

  internal val entity: Any? get() = when (this) { is Added -> newEntity; is Removed -> oldEntity; is Replaced -> newEntity }
}

class VersionedStorageChange(val storageAfter: EntityStorage, private val changes: List<EntityChange<*>>) {
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getChanges(entityClass: Class<T>): List<EntityChange<T>> =
    changes.filter { entityClass.isInstance(it.entity) } as List<EntityChange<T>>
}
