/*
 * Holds the external system ids of Gradle and Maven and checks whether any module of a project was
 * imported from a given build system.
 */
package com.intellij.packageChecker.java

import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

object ProjectDependenciesModels {
  /**
   * Modules are matched by comparing this id string with the one stored for each module.
   */
  val GRADLE_SYSTEM_ID = ProjectSystemId("GRADLE")
  val MAVEN_SYSTEM_ID = ProjectSystemId("Maven")

  /** Whether some module of [project] was imported from the build system [systemId]. */
  fun isProjectOfSystem(project: Project, systemId: ProjectSystemId): Boolean =
    ModuleManager.getInstance(project).modules.any { ExternalSystemModulePropertyManager.getInstance(it).getExternalSystemId() == systemId.id }
}
