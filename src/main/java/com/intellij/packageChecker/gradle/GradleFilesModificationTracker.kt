/*
 * Counts finished Gradle imports. The listener, registered when the service is created, raises the
 * modification count once per import whatever the project path, so anything comparing counts sees
 * a change after each import.
 */
package com.intellij.packageChecker.gradle

import com.intellij.openapi.components.Service
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker

/** Counts the Gradle imports of the project. */
@Service(Service.Level.PROJECT)
class GradleFilesModificationTracker(project: Project) : SimpleModificationTracker() {
  init {
    project.messageBus.connect().subscribe(ProjectDataImportListener.TOPIC, object : ProjectDataImportListener {
      override fun onImportFinished(projectPath: String?) = incModificationCount()
    })
  }
}
