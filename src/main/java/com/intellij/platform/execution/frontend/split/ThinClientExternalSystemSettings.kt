package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemLocalSettings
import com.intellij.openapi.externalSystem.settings.AbstractExternalSystemSettings
import com.intellij.openapi.externalSystem.settings.ExternalProjectSettings
import com.intellij.openapi.externalSystem.settings.ExternalSystemSettingsListener
import com.intellij.openapi.project.Project

// The settings types of the proxied external system. The backend owns the real build settings, so these
// hold nothing beyond their bases; the execution settings carry the task's model id as user data.

internal class ThinClientExternalProjectSettings : ExternalProjectSettings()

internal interface ThinClientExternalSystemSettingsListener : ExternalSystemSettingsListener<ThinClientExternalProjectSettings>

internal class ThinClientExternalSystemSettings(project: Project) :
  AbstractExternalSystemSettings<ThinClientExternalSystemSettings, ThinClientExternalProjectSettings, ThinClientExternalSystemSettingsListener>(project)

internal class ThinClientExternalSystemLocalSettings(project: Project) :
  AbstractExternalSystemLocalSettings(ThinClientExternalSystemManager.SYSTEM_ID, project)

internal class ThinClientExternalSystemExecutionSettings : ExternalSystemExecutionSettings()
