// Stand-in for the host platform's extension that plugs an external system (its settings, resolver and task manager) in.
package com.intellij.openapi.externalSystem

import com.intellij.execution.configurations.SimpleJavaParameters
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.service.project.ExternalSystemProjectResolver
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.util.Function

interface ExternalSystemManager<PS : ExternalProjectSettings, L : ExternalSystemSettingsListener<PS>,
  SS : AbstractExternalSystemSettings<SS, PS, L>, LS : AbstractExternalSystemLocalSettings, ES : ExternalSystemExecutionSettings> {
  fun enhanceRemoteProcessing(parameters: SimpleJavaParameters)
  fun getSystemId(): ProjectSystemId
  fun getSettingsProvider(): Function<Project, SS>
  fun getLocalSettingsProvider(): Function<Project, LS>
  fun getExecutionSettingsProvider(): Function<Pair<Project, String>, ES>
  fun getProjectResolverClass(): Class<out ExternalSystemProjectResolver<ES>>
  fun getTaskManagerClass(): Class<out ExternalSystemTaskManager<ES>>
  fun getExternalProjectDescriptor(): FileChooserDescriptor
}
