// Stand-in for the host platform's ProjectUtil.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager

object ProjectUtil {
  @JvmStatic fun getModules(project: Project): Array<Module> = ModuleManager.getInstance(project).modules
  /**
   * This returns only the content root, without the platform's fallback to the module file's
   * folder.
   */
  @JvmStatic fun guessModuleDir(module: Module): com.intellij.openapi.vfs.VirtualFile? = module.moduleFile
}

val Project.modules: Array<Module> get() = ModuleManager.getInstance(this).modules

fun Module.guessModuleDir(): com.intellij.openapi.vfs.VirtualFile? = moduleFile
