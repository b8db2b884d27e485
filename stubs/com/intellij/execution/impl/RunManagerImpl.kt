// Stand-in for the host platform's RunManagerImpl: a configuration's icon carries its name; the settings added to it.
package com.intellij.execution.impl

import com.intellij.configurationStore.StreamProvider
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.icons.PlaceholderIcon
import com.intellij.openapi.project.Project
import javax.swing.Icon

open class RunManagerImpl(val project: Project, @Suppress("UNUSED_PARAMETER") sharedStreamProvider: StreamProvider?) {
  val allSettings = java.util.concurrent.CopyOnWriteArrayList<RunnerAndConfigurationSettings>()
  fun addConfiguration(settings: RunnerAndConfigurationSettings) { allSettings += settings }

  /**
   * Gives a placeholder named after the settings, with "+live" appended for the live variant,
   * instead of the platform's real configuration icon.
   */
  open fun getConfigurationIcon(settings: RunnerAndConfigurationSettings, withLiveIndicator: Boolean): Icon =
    PlaceholderIcon(if (withLiveIndicator) "${settings.name}+live" else settings.name)
}

class RunnerAndConfigurationSettingsImpl(val manager: RunManagerImpl, configuration: com.intellij.execution.configurations.RunConfiguration) :
  RunnerAndConfigurationSettings(configuration.getName(), configuration)
