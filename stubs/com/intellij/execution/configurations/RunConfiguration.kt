// Stand-in for the host platform's run profiles and configurations, their types and factories.
package com.intellij.execution.configurations

import com.intellij.openapi.project.Project

interface RunProfile { fun getName(): String }
interface RunConfiguration : RunProfile { fun getProject(): Project }

interface RunProfileState

interface ConfigurationType {
  fun getDisplayName(): String
  fun getConfigurationTypeDescription(): String
  fun getIcon(): javax.swing.Icon
  fun getId(): String
  fun getConfigurationFactories(): Array<ConfigurationFactory>
  fun getTag(): String = getId()
  fun getHelpTopic(): String? = null
  fun isManaged(): Boolean = true
}

abstract class ConfigurationFactory(val type: ConfigurationType) {
  abstract fun createTemplateConfiguration(project: Project): RunConfiguration
}
