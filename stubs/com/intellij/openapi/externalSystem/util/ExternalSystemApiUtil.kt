// Stand-in for the host platform's external-system helpers: finding nodes of the imported data.
package com.intellij.openapi.externalSystem.util

import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.Key
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

object ExternalSystemApiUtil {
  @JvmStatic fun isExternalSystemAwareModule(systemId: ProjectSystemId, module: Module): Boolean =
    ExternalSystemModulePropertyManager.getInstance(module).getExternalSystemId() == systemId.id

  /**
   * Takes no null module here, unlike the platform method, which returns null for one.
   */
  @JvmStatic fun getExternalProjectPath(module: Module): String? = ExternalSystemModulePropertyManager.getInstance(module).getLinkedProjectPath()

  @JvmStatic fun findProjectNode(project: Project, systemId: ProjectSystemId, projectPath: String): DataNode<ProjectData>? =
    ProjectDataManager.getInstance().getExternalProjectsData(project, systemId)
      .mapNotNull { it.externalProjectStructure }.firstOrNull { it.data.linkedExternalProjectPath == projectPath }

  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T : Any> find(node: DataNode<*>, key: Key<T>): DataNode<T>? = node.children.firstOrNull { it.key == key } as DataNode<T>?

  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T : Any> findAllRecursively(node: DataNode<*>, key: Key<T>): Collection<DataNode<T>> =
    node.children.flatMap { child -> listOfNotNull(child.takeIf { it.key == key } as DataNode<T>?) + findAllRecursively(child, key) }

  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun <T : Any> findParent(node: DataNode<*>, key: Key<T>): DataNode<T>? =
    generateSequence(node.parent) { it.parent }.firstOrNull { it.key == key } as DataNode<T>?
}
