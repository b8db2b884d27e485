// Stand-in for the host platform's imported external-system data. For Gradle, each topmost module folder holding a
// build.gradle(.kts) is a linked build; its data tree holds the external projects (with their build files), a module
// node for each Gradle module folder within it, with a library dependency for each declared dependency that has a
// version, and a dependency graph with the components "main" (every configuration but test ones) and "test" (all).
// A change of a Gradle build file imports again and publishes ProjectDataImportListener.TOPIC.
package com.intellij.openapi.externalSystem.service.project

import com.intellij.openapi.externalSystem.model.DataNode
import com.intellij.openapi.externalSystem.model.ProjectKeys
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.project.LibraryData
import com.intellij.openapi.externalSystem.model.project.LibraryDependencyData
import com.intellij.openapi.externalSystem.model.project.ModuleData
import com.intellij.openapi.externalSystem.model.project.ProjectData
import com.intellij.openapi.externalSystem.model.project.dependencies.ArtifactDependencyNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ComponentDependencies
import com.intellij.openapi.externalSystem.model.project.dependencies.DependencyScopeNode
import com.intellij.openapi.externalSystem.model.project.dependencies.ProjectDependencies
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.plugins.gradle.model.ExternalProject
import org.jetbrains.plugins.gradle.service.project.data.ExternalProjectDataCache
import org.jetbrains.plugins.gradle.util.GradleConstants

class ExternalProjectInfo(val projectSystemId: ProjectSystemId, val externalProjectPath: String, val externalProjectStructure: DataNode<ProjectData>?)

class ProjectDataManager private constructor() {
  private val imported = ConcurrentHashMap<Project, List<ExternalProjectInfo>>()

  fun getExternalProjectsData(project: Project, systemId: ProjectSystemId): Collection<ExternalProjectInfo> =
    if (systemId != GradleConstants.SYSTEM_ID) emptyList() else imported.getOrPut(project) { importGradle(project) }

  /** Imports the Gradle builds of [project] again and tells the import listeners. */
  fun reimport(project: Project) {
    imported[project] = importGradle(project)
    val publisher = project.messageBus.syncPublisher(ProjectDataImportListener.TOPIC)
    imported[project].orEmpty().forEach { publisher.onImportFinished(it.externalProjectPath) }
  }

  private fun importGradle(project: Project): List<ExternalProjectInfo> {
    val gradleModules = ModuleManager.getInstance(project).modules.filter { buildFile(it) != null }
    fun Module.dir() = moduleFile!!.path
    fun isUnder(module: Module, root: Module) = module.dir().startsWith(root.dir() + "/")
    val roots = gradleModules.filter { m -> gradleModules.none { other -> isUnder(m, other) } }
    return roots.map { root ->
      val members = listOf(root) + gradleModules.filter { isUnder(it, root) }
      fun id(module: Module) = if (module == root) root.name else ":" + module.dir().removePrefix(root.dir() + "/").replace('/', ':')
      fun external(module: Module): ExternalProject = ExternalProject(id(module), File(buildFile(module)!!.path),
        members.filter { isUnder(it, module) && members.none { mid -> isUnder(it, mid) && isUnder(mid, module) } }.associate { id(it) to external(it) })
      val projectNode = DataNode(ProjectKeys.PROJECT, ProjectData(root.name, root.dir()), null)
      projectNode.createChild(ExternalProjectDataCache.KEY, external(root))
      for (module in members) {
        val moduleData = ModuleData(id(module), module.name, module.name, module.dir())
        val moduleNode = projectNode.createChild(ProjectKeys.MODULE, moduleData)
        val declarations = host.gradleDeclarations(buildFile(module)!!.readText()).filter { it.version != null }
        for (d in declarations) moduleNode.createChild(ProjectKeys.LIBRARY_DEPENDENCY, LibraryDependencyData(moduleData, LibraryData(d.group, d.name, d.version), d.configuration))
        fun graph(list: List<host.GradleDeclaration>) = DependencyScopeNode("compileClasspath", list.map { ArtifactDependencyNode(it.group, it.name, it.version!!) })
        moduleNode.createChild(ProjectKeys.DEPENDENCIES_GRAPH, ProjectDependencies(listOf(
          ComponentDependencies("main", graph(declarations.filterNot { it.configuration.startsWith("test") })),
          ComponentDependencies("test", graph(declarations)))))
      }
      ExternalProjectInfo(GradleConstants.SYSTEM_ID, root.dir(), projectNode)
    }
  }

  companion object {
    private val instance = ProjectDataManager()
    @JvmStatic fun getInstance() = instance

    fun buildFile(module: Module): VirtualFile? = host.GRADLE_BUILD_FILES.firstNotNullOfOrNull { module.moduleFile?.findChild(it) }
  }
}
