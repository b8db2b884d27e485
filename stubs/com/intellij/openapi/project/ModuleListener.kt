// Stand-in for the host platform's module listener. A change of a module's *.iml file on disk reloads the module:
// its listeners are told that it was added again.
package com.intellij.openapi.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.Function
import com.intellij.util.messages.Topic

interface ModuleListener {
  fun modulesAdded(project: Project, modules: List<Module>) {}
  fun moduleRemoved(project: Project, module: Module) {}
  fun modulesRenamed(project: Project, modules: MutableList<out Module>, oldNameProvider: Function<in Module, String>) {}

  companion object {
    val TOPIC: Topic<ModuleListener> = Topic("modules added or removed", ModuleListener::class.java)

    init {
      VirtualFileManager.listeners += { file ->
        if (file.extension == "iml") ProjectLocator.guessProjectForFile(file)?.let { project ->
          val modules = ModuleManager.getInstance(project).modules.filter { host.moduleFileOf(it) == file }
          if (modules.isNotEmpty()) project.messageBus.syncPublisher(TOPIC).modulesAdded(project, modules)
        }
      }
    }
  }
}
