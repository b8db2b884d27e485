// Stand-in for the host's Go modules registry: the Go module of each project module whose folder holds a
// go.mod, with its require lines as dependencies. A go.mod changed on disk is delivered to the workspace
// model as a change of the module's dependency entities.
package com.goide.vgo.project

import com.goide.vgo.mod.psi.VgoFile
import com.goide.vgo.project.workspaceModel.entities.VgoDependencyEntity
import com.goide.vgo.project.workspaceModel.entities.VgoModuleEntity
import com.intellij.openapi.components.service
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleId
import com.intellij.platform.workspace.storage.EntityChange
import com.intellij.psi.PsiManager

class VgoDependency(val importPath: String, val version: String?)

class VgoModule(val importPath: String, val root: VirtualFile, val dependencies: List<VgoDependency>)

class VgoModulesRegistry(private val project: Project) {
  fun getModules(module: Module): List<VgoModule> {
    val root = module.moduleFile ?: return emptyList()
    val goMod = PsiManager.getInstance(project).findFile(root.findChild("go.mod") ?: return emptyList()) as? VgoFile ?: return emptyList()
    val importPath = Regex("(?m)^\\s*module\\s+(\\S+)").find(goMod.text)?.groupValues?.get(1) ?: root.name
    return listOf(VgoModule(importPath, root, goMod.moduleSpecs.map { VgoDependency(it.modulePath, it.moduleVersion?.text) }))
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): VgoModulesRegistry = project.service()

    init {
      VirtualFileManager.listeners += { file ->
        val project = ProjectLocator.guessProjectForFile(file)
        val module = project?.let { ModuleUtilCore.findModuleForFile(file, it) }
        if (file.name == "go.mod" && module != null) {
          val entity = VgoDependencyEntity(VgoModuleEntity(ModuleId(module.name)), null)
          WorkspaceModel.getInstance(project).changed(listOf(EntityChange.Replaced(entity, entity)))
        }
      }
    }
  }
}
