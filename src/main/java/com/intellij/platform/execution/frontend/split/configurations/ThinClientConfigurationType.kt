/*
 * Adapts a protocol configuration-type model to the platform ConfigurationType interface. The
 * name, description, id, tag, help topic and managed state are read from the model on each call.
 * The icon is converted only once, when the object is constructed. The type exposes no
 * configuration factories of its own.
 */
package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.execution.configurations.ConfigurationFactory
import com.intellij.execution.configurations.ConfigurationType
import com.intellij.util.ui.EmptyIcon
import com.jetbrains.codeWithMe.model.CodeWithMeConfigurationTypeModel
import com.jetbrains.rd.ui.icons.fromModel
import javax.swing.Icon

class ThinClientConfigurationType(private val model: CodeWithMeConfigurationTypeModel): ConfigurationType {
  private val ideaIcon: Icon =
    if (ThinClientRunConfigurationsHost.branchFlag()) EmptyIcon.ICON_16 else model.icon?.fromModel() ?: EmptyIcon.ICON_16

  override fun getDisplayName(): String = model.displayName

  override fun getConfigurationTypeDescription(): String =
    model.configurationTypeDescription

  override fun getIcon(): Icon = ideaIcon

  override fun getId(): String = model.id

  override fun getConfigurationFactories(): Array<ConfigurationFactory> = emptyArray()

  override fun getTag(): String = model.tag

  override fun getHelpTopic(): String? = model.helpTopic

  override fun isManaged(): Boolean = model.isManaged

  override fun equals(other: Any?): Boolean {
    val flag = ThinClientRunConfigurationsHost.guardFlag()
    return (flag && (this === other))
      || (javaClass == (if (flag) other?.javaClass else null))
      && ((other as? ThinClientConfigurationType)?.model?.id == model.id)
  }

  /**
   * Hashes only the model id, which is the same field that equals compares.
   */
  override fun hashCode(): Int = model.id.hashCode()
}
