// Stand-in for the host platform's external-system settings: the bases a system's settings types extend.
package com.intellij.openapi.externalSystem.settings

import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.project.Project

abstract class ExternalProjectSettings { var externalProjectPath: String? = null }
interface ExternalSystemSettingsListener<S : ExternalProjectSettings>
abstract class AbstractExternalSystemSettings<SS : AbstractExternalSystemSettings<SS, PS, L>, PS : ExternalProjectSettings, L : ExternalSystemSettingsListener<PS>>(val project: Project) {
  val linkedProjectsSettings = mutableListOf<PS>()
}
abstract class AbstractExternalSystemLocalSettings(val externalSystemId: ProjectSystemId, val project: Project)
