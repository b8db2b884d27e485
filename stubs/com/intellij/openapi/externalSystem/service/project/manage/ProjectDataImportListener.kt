// Stand-in for the host platform's external-system import topic. A change of a Gradle build file on disk imports the
// project's Gradle builds again, which publishes on this topic.
package com.intellij.openapi.externalSystem.service.project.manage

import com.intellij.openapi.externalSystem.service.project.ProjectDataManager
import com.intellij.openapi.project.ProjectLocator
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.Topic

interface ProjectDataImportListener {
  fun onImportStarted(projectPath: String?) {}
  fun onImportFinished(projectPath: String?) {}

  companion object {
    val TOPIC: Topic<ProjectDataImportListener> = Topic("project data import", ProjectDataImportListener::class.java)

    init {
      VirtualFileManager.listeners += { file ->
        if (file.name in host.GRADLE_BUILD_FILES) ProjectLocator.guessProjectForFile(file)?.let { ProjectDataManager.getInstance().reimport(it) }
      }
    }
  }
}
