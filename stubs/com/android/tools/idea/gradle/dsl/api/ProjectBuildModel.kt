// Stand-in for the Gradle build-script model: the dependencies a module's build.gradle(.kts) declares, read from the file.
package com.android.tools.idea.gradle.dsl.api

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.jetbrains.plugins.gradle.execution.build.CachedModuleDataFinder

class ResolvedPropertyModel(private val value: String?) {
  fun valueAsString(): String? = value
  override fun toString() = value.orEmpty()
}

class ArtifactDependencyModel(private val declaration: host.GradleDeclaration) {
  fun configurationName(): String = declaration.configuration
  fun group() = ResolvedPropertyModel(declaration.group)
  fun name() = ResolvedPropertyModel(declaration.name)
  fun version() = ResolvedPropertyModel(declaration.version)
}

class DependenciesModel(private val text: String) {
  fun artifacts(): List<ArtifactDependencyModel> = host.gradleDeclarations(text).map(::ArtifactDependencyModel)
}

class GradleBuildModel(private val text: String) {
  fun dependencies() = DependenciesModel(text)
}

class ProjectBuildModel private constructor(private val project: Project) {
  /** The build model of [module]'s Gradle build file; null for a module that is not a Gradle module. */
  fun getModuleBuildModel(module: Module): GradleBuildModel? =
    CachedModuleDataFinder.findMainModuleData(module)?.let {
      com.intellij.openapi.externalSystem.service.project.ProjectDataManager.buildFile(module)?.let { file -> GradleBuildModel(file.readText()) }
    }

  companion object {
    @JvmStatic fun get(project: Project) = ProjectBuildModel(project)
  }
}
