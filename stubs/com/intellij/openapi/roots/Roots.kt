// Stand-in for the host platform's project roots: the libraries in a module's (or the project's) order entries,
// and the module of a file.
package com.intellij.openapi.roots

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.libraries.Library
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.Processor

class OrderEnumerator private constructor(private val libraries: () -> List<Library>) {
  /** Gives each library to [processor] until it returns false. */
  fun forEachLibrary(processor: Processor<in Library>) {
    for (library in libraries()) if (!processor.process(library)) return
  }

  companion object {
    @JvmStatic fun orderEntries(module: Module) = OrderEnumerator { host.moduleLibraries(module) }
    @JvmStatic fun orderEntries(project: Project) =
      OrderEnumerator { ModuleManager.getInstance(project).modules.flatMap { host.moduleLibraries(it) }.distinctBy { (it as host.HostLibrary).definition } }
  }
}

class ModuleRootManager private constructor(private val module: Module) {
  fun orderEntries(): OrderEnumerator = OrderEnumerator.orderEntries(module)

  companion object {
    @JvmStatic fun getInstance(module: Module) = ModuleRootManager(module)
  }
}

class ProjectFileIndex private constructor(private val project: Project) {
  fun getModuleForFile(file: VirtualFile?): Module? = file?.let { ModuleUtilCore.findModuleForFile(it, project) }

  companion object {
    @JvmStatic fun getInstance(project: Project) = ProjectFileIndex(project)
  }
}
