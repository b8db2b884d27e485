// Stand-in for the host platform's modules: each module is a folder of the opened project.
package com.intellij.openapi.module

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

interface Module : ComponentManager {
  val name: String
  val project: Project
  /** The module's content root. */
  val moduleFile: VirtualFile?
  val isDisposed: Boolean get() = false
}

abstract class ModuleManager {
  abstract val modules: Array<Module>
  fun findModuleByName(name: String): Module? = modules.find { it.name == name }

  companion object {
    @JvmStatic fun getInstance(project: Project): ModuleManager = project.getService(ModuleManager::class.java)
  }
}

object ModuleUtilCore {
  /** The module whose folder holds [file] most closely. */
  @JvmStatic fun findModuleForFile(file: VirtualFile, project: Project): Module? =
    ModuleManager.getInstance(project).modules
      .filter { m -> m.moduleFile?.let { file.path == it.path || file.path.startsWith(it.path + "/") } == true }
      .maxByOrNull { it.moduleFile!!.path.length }

  @JvmStatic fun findModuleForFile(file: PsiFile): Module? =
    file.virtualFile?.let { findModuleForFile(it, file.project) }

  @JvmStatic fun findModuleForPsiElement(element: PsiElement): Module? =
    element.containingFile?.let { findModuleForFile(it) }
}
