// Stand-in for the host platform's base of run configurations: a project, a factory and user data.
package com.intellij.execution.configuration

import com.intellij.execution.Executor
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase

abstract class AbstractRunConfiguration(private val project: Project, val factory: ConfigurationFactory) : UserDataHolderBase(), RunConfiguration {
  /**
   * Always the type's display name in this stub; the platform's configurations return their own,
   * settable name.
   */
  override fun getName(): String = factory.type.getDisplayName()
  override fun getProject(): Project = project
  abstract fun getValidModules(): Collection<Module>
  abstract fun getConfigurationEditor(): SettingsEditor<out RunConfiguration>
  abstract fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState?
}
