// Stand-in for the host platform's external-system data: a tree of typed nodes that an import produces.
package com.intellij.openapi.externalSystem.model

import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies

data class ProjectSystemId(val id: String)

/**
 * Keys compare by identity in this stub, while the platform's Key compares by data type.
 */
class Key<T : Any>(val dataType: String)

class DataNode<T : Any>(val key: Key<T>, val data: T, val parent: DataNode<*>?) {
  val children: MutableList<DataNode<*>> = mutableListOf()

  fun <C : Any> createChild(key: Key<C>, data: C): DataNode<C> = DataNode(key, data, this).also { children += it }
}

object ProjectKeys {
  @JvmField val PROJECT = Key<ProjectData>("PROJECT")
  @JvmField val MODULE = Key<ModuleData>("MODULE")
  @JvmField val LIBRARY_DEPENDENCY = Key<LibraryDependencyData>("LIBRARY_DEPENDENCY")
  @JvmField val DEPENDENCIES_GRAPH = Key<ProjectDependencies>("DEPENDENCIES_GRAPH")
}
