/*
 * Builds run configuration icons for the thin client. A live badge is added only when the host
 * reports that the configuration is running there. The base icon is always fetched without an
 * indicator, and the host check decides the rest.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.configurationStore.StreamProvider
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.runners.ExecutionUtil
import com.intellij.openapi.project.Project
import com.intellij.platform.execution.frontend.split.configurations.ThinClientRunConfigurationsHost
import com.intellij.serviceContainer.NonInjectable
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.util.ui.JBUI
import javax.swing.Icon

class ThinClientRunManager @NonInjectable constructor(project: Project, sharedStreamProvider: StreamProvider? = null) :
  RunManagerImpl(project, sharedStreamProvider) {

  constructor(project: Project) : this(project, null)

  override fun getConfigurationIcon(settings: RunnerAndConfigurationSettings, withLiveIndicator: Boolean): Icon {
    // Passing false stops the base class from adding its own live indicator, so only the host's
    // running state below controls the badge.
    val rawIcon = super.getConfigurationIcon(settings, false)

    if (!withLiveIndicator) {
      return rawIcon
    }

    if (ThinClientRunConfigurationsHost.getInstance(project).isRunningOnHost(settings)) {
      return getLiveIcon(rawIcon)
    }

    return rawIcon
  }

  private fun getLiveIcon(icon: Icon): Icon {
    // The new UI marks a running configuration with a success badge, while the classic UI uses the
    // execution live indicator.
    if (ExperimentalUI.isNewUI()) {
      return IconManager.getInstance().withIconBadge(icon, JBUI.CurrentTheme.IconBadge.SUCCESS)
    }

    return ExecutionUtil.getLiveIndicator(icon)
  }
}
