// Stand-in for the host's Composer package service: its update topic, fired for the file's project when
// composer.json, composer.lock or vendor/composer/installed.json changes on disk.
package com.jetbrains.php.composer.actions.update

import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.Topic

class ComposerInstalledPackagesService {
  fun interface ComposerUpdateListener {
    fun packagesUpdated(config: VirtualFile)
  }

  companion object {
    @JvmField val PACKAGE_MANAGER_TOPIC: Topic<ComposerUpdateListener> = Topic("Composer packages", ComposerUpdateListener::class.java)

    init {
      VirtualFileManager.listeners += { file ->
        val config = when {
          file.name == "composer.json" -> file
          file.name == "composer.lock" -> file.parent?.findChild("composer.json")
          file.path.endsWith("/vendor/composer/installed.json") -> file.parent?.parent?.parent?.findChild("composer.json")
          else -> null
        }
        val project = config?.let { ProjectLocator.guessProjectForFile(it) }
        if (config != null && project != null) project.messageBus.syncPublisher(PACKAGE_MANAGER_TOPIC).packagesUpdated(config)
      }
    }
  }
}
