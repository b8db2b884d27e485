/*
 * A project service that listens for finished external-system imports and signals the Gradle
 * dependencies model by sending Unit on its import channel. It subscribes in init, so it only
 * listens once the service has been created, for example through getInstance. The send runs in a
 * coroutine, so onImportFinished returns without waiting for it.
 */
package com.intellij.packageChecker.gradle

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.externalSystem.service.project.manage.ProjectDataImportListener
import com.intellij.openapi.project.Project
import com.intellij.packageChecker.model.ProjectDependenciesModel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@Service(Service.Level.PROJECT)
class GradleImportListener(private val project: Project) : ProjectDataImportListener, CoroutineScope {
  init {
    project.messageBus.connect().subscribe(ProjectDataImportListener.TOPIC, this)
  }

  companion object {
    fun getInstance(project: Project): GradleImportListener {
      return project.service<GradleImportListener>()
    }
  }

  /**
   * With a SupervisorJob, one failed launch does not cancel the scope or later launches.
   */
  override val coroutineContext: CoroutineContext = SupervisorJob() + CoroutineName("PackageChecker.GradleImportListener")

  override fun onImportFinished(projectPath: String?) {
    logger.debug("Importing of Gradle project is finished: ", projectPath)
    launch {
      // send suspends until the channel accepts. If the extension or its channel is missing, only
      // a debug message is logged.
      ProjectDependenciesModel.EP_NAME.findExtension(GradleProjectDependenciesModel::class.java, project)?.importChannel?.send(Unit) ?: logger.debug(
        "GradleProjectDependenciesModel is not available"
      )
    }
  }
}
