/*
 * Turns a settings-editor model received over the protocol into a platform SettingsEditor,
 * choosing the editor class from the model's concrete type.
 */
@file:JvmName("ThinClientSettingsEditorKt")

package com.intellij.platform.execution.frontend.split.configurations

import com.intellij.openapi.options.SettingsEditor
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.SettingsEditorGroupModel
import com.jetbrains.codeWithMe.model.SettingsEditorModelBase
import com.jetbrains.codeWithMe.model.SimpleSettingsEditorModel
import com.jetbrains.rd.util.lifetime.Lifetime

internal fun <T> SettingsEditorModelBase.toSettingsEditor(
  lifetime: Lifetime,
  project: Project,
): SettingsEditor<T> {
  // Only the two shown model subtypes are mapped; any other SettingsEditorModelBase subclass
  // throws IllegalArgumentException naming its class, so a new model type needs its own branch
  // here.
  return when (this) {
    is SimpleSettingsEditorModel -> ThinClientSettingsEditor<T>(lifetime, this)
    is SettingsEditorGroupModel -> ThinClientSettingsEditorGroup<T>(lifetime, project, this)
    else -> throw IllegalArgumentException("Unknown model type: ${this::class.java.name}")
  }
}
