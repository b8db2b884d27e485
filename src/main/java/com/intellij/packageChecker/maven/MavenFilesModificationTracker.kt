/*
 * A project service whose modification count goes up by one each time a Maven import finishes, so
 * values cached against it are recomputed after an import.
 */
package com.intellij.packageChecker.maven

import com.intellij.openapi.components.Service
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.SimpleModificationTracker
import org.jetbrains.idea.maven.project.MavenImportListener
import org.jetbrains.idea.maven.project.MavenProject

/** Counts the Maven imports of the project. */
@Service(Service.Level.PROJECT)
class MavenFilesModificationTracker(project: Project) : SimpleModificationTracker() {
  init {
    // The connection has no parent disposable, so the subscription lasts as long as the message
    // bus.
    project.messageBus.connect().subscribe(MavenImportListener.TOPIC, object : MavenImportListener {
      override fun importFinished(importedProjects: Collection<MavenProject>, newModules: List<Module>) = incModificationCount()
    })
  }
}
