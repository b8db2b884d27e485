/*
 * Changes a dependency through the platform's DependencyModifierService for one project. The
 * private constructor makes getModificator the only way to get an instance, and each call to it
 * builds a new one.
 */
package com.intellij.packageChecker.gradle.workaround

import com.intellij.buildsystem.model.unified.UnifiedDependency
import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

/** Changes a dependency declared in a Gradle module's build script. */
class DependencyModificator private constructor(private val project: Project) {
  fun updateDependency(module: Module, oldDescriptor: UnifiedDependency, newDescriptor: UnifiedDependency) {
    DependencyModifierService.getInstance(project).updateDependency(module, oldDescriptor, newDescriptor)
  }

  companion object {
    fun getModificator(project: Project): DependencyModificator = DependencyModificator(project)
  }
}
