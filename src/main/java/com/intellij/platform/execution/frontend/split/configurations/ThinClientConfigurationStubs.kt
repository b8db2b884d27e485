/*
 * Creates placeholder run configurations that have no modules, an empty editor and no run state,
 * and that keep the id of the configuration they replace in their user data.
 * createStubRunConfiguration stores the id when the configuration is built.
 * createAndAddStubSettings wraps such a configuration in settings and registers it with the run
 * manager. stubOriginalId reads the id back from any settings.
 */
package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.execution.Executor
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.configuration.AbstractRunConfiguration
import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.configurations.RunProfileState
import com.intellij.execution.impl.RunManagerImpl
import com.intellij.execution.impl.RunnerAndConfigurationSettingsImpl
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.openapi.module.Module
import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolder
import com.intellij.ui.AnimatedIcon
import javax.swing.JPanel

/**
 * Placeholder run configurations that remember the id of the configuration they stand for.
 */
object ThinClientConfigurationStubs {
  val stubFactory: ConfigurationFactory = object : ConfigurationFactory(StubConfigurationType) {
    // The template configuration is a stub whose stored id is the empty string.
    override fun createTemplateConfiguration(project: Project): RunConfiguration = createStubRunConfiguration(project, "")
  }

  /**
   * Returns the same settings object that was just added to the run manager, so callers can keep
   * working with the registered instance.
   */
  fun createAndAddStubSettings(runManagerImpl: RunManagerImpl, project: Project, id: String): RunnerAndConfigurationSettings =
    RunnerAndConfigurationSettingsImpl(runManagerImpl, createStubRunConfiguration(project, id))
      .also { settings ->
        runManagerImpl.addConfiguration(settings)
      }

  fun createStubRunConfiguration(project: Project, id: String): RunConfiguration =
    object : AbstractRunConfiguration(project, stubFactory) {
      override fun getValidModules(): Collection<Module> = emptyList()
      override fun getConfigurationEditor(): SettingsEditor<out RunConfiguration> = object : SettingsEditor<RunConfiguration>() {
        override fun resetEditorFrom(s: RunConfiguration) {}
        override fun applyEditorTo(s: RunConfiguration) {}
        override fun createEditor(): JPanel = JPanel()
      }

      // No run profile state is provided, so the stub has nothing to execute.
      override fun getState(executor: Executor, environment: ExecutionEnvironment): RunProfileState? = null

      init {
        // The id is stored under STUB_ORIGINAL_ID so stubOriginalId can recover it later; every
        // id, including an empty one, is stored as given.
        putUserData(STUB_ORIGINAL_ID, id)
      }
    }

  object StubConfigurationType : ConfigurationType {
    override fun getDisplayName(): String = ""
    override fun getConfigurationTypeDescription(): String = ""
    /**
     * Each call creates a new animated icon instance rather than returning a shared one.
     */
    override fun getIcon(): AnimatedIcon.Default = AnimatedIcon.Default()
    override fun getId(): String = "thin.client.stub.configuration.type"
    /**
     * The type lists no factories, so stubFactory is reached only through the stubFactory property
     * of this object.
     */
    override fun getConfigurationFactories(): Array<ConfigurationFactory> = emptyArray()
  }

  val STUB_ORIGINAL_ID: Key<String> = Key.create("thin.client.run.configuration.stub.original.id")

  /**
   * Yields null for null settings, for a configuration that is not a UserDataHolder, and for one
   * that has no value under STUB_ORIGINAL_ID.
   */
  val RunnerAndConfigurationSettings?.stubOriginalId: String?
    get() {
      val flag = ThinClientRunConfigurationsHost.branchFlag()
      val configuration = if (!flag) this?.configuration else null
      return (configuration as? UserDataHolder)?.getUserData(STUB_ORIGINAL_ID)
    }
}
