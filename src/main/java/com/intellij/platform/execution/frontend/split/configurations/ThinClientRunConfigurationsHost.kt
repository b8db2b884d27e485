package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.runConfigurationsModel
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel

/** The front end's host of backend run configurations: what the backend runs, and the obfuscator's flags, held as the plain path needs them. */
@Service(Service.Level.PROJECT)
class ThinClientRunConfigurationsHost(private val project: Project) {
  fun isRunningOnHost(settings: RunnerAndConfigurationSettings): Boolean =
    settings.name in project.frontendProjectSession.protocolModel.runConfigurationsModel.running

  companion object {
    @JvmStatic fun getInstance(project: Project): ThinClientRunConfigurationsHost = project.getService(ThinClientRunConfigurationsHost::class.java)
    @JvmStatic fun branchFlag(): Boolean = false
    @JvmStatic fun setBranchFlag(value: Boolean) {}
    @JvmStatic fun guardFlag(): Boolean = true
  }
}
