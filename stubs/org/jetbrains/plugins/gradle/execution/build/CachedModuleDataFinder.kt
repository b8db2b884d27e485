// Stand-in for the host's Gradle support: the imported module data of a module.
package org.jetbrains.plugins.gradle.execution.build

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.externalSystem.util.ExternalSystemApiUtil
import com.intellij.openapi.module.Module
import org.jetbrains.plugins.gradle.util.GradleConstants

object CachedModuleDataFinder {
  /**
   * Unlike the host's finder, this stub caches nothing and matches only by module name, taking the
   * first Gradle module node with that name from any linked project. The host's finder looks the
   * module up by its external project id, and for a source-set module it returns the data of its
   * main module.
   */
  @JvmStatic fun findMainModuleData(module: Module): DataNode<out ModuleData>? =
    ProjectDataManager.getInstance().getExternalProjectsData(module.project, GradleConstants.SYSTEM_ID)
      .mapNotNull { it.externalProjectStructure }
      .flatMap { ExternalSystemApiUtil.findAllRecursively(it, ProjectKeys.MODULE) }
      .firstOrNull { it.data.moduleName == module.name }
}
