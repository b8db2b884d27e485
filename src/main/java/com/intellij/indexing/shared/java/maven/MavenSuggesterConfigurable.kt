/*
 * Registers Maven shared indexes in the shared-index suggester settings as a pre-built entry,
 * offered only while MavenSharedIndexes.isEnabled holds. Its single consent decision key is
 * MavenSharedIndexes.decisionKey, whatever the project.
 */
package com.intellij.indexing.shared.java.maven

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey
import com.intellij.indexing.shared.download.SharedIndexConfigurableMode
import com.intellij.indexing.shared.download.SharedIndexSuggesterConfigurable
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel

internal class MavenSuggesterConfigurable : SharedIndexSuggesterConfigurable {
  override val mode: SharedIndexConfigurableMode = SharedIndexConfigurableMode.PreBuilt

  override fun isAvailableFor(project: Project) = MavenSharedIndexes.isEnabled

  override fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel) {
    // The row label comes from the resource bundle, and buildSettingsPanelRow fills the row for
    // the given project; parentDisposable is not used here.
    builder.row(SharedIndexesBundle.message("configuration.section.maven")) {
      buildSettingsPanelRow(project)
    }
  }

  override fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey> = listOf(MavenSharedIndexes.decisionKey)
}
