package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Panel
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.checkBox

/** Suggests shared-index chunks a project could download. */
interface SharedIndexSuggester {
  fun suggestRequests(project: Project): List<SharedIndexSuggestion>
}

/** One shared index to download: its kind (for example a project or a library) and its id within the kind. */
data class SharedIndexSuggestion(val kind: String, val id: String)

/** A section of the shared-indexes settings. */
interface SharedIndexSuggesterConfigurable {
  val mode: SharedIndexConfigurableMode

  fun isAvailableFor(project: Project): Boolean
  fun buildSettingsPanel(parentDisposable: Disposable, project: Project, builder: Panel)
  fun decisionKeys(project: Project): List<IndexDownloadConsentDecisionKey>

  /** One checkbox per consent key: whether its indexes are downloaded without asking. */
  fun Row.buildSettingsPanelRow(project: Project) {
    for (key in decisionKeys(project)) checkBox(SharedIndexesBundle.message("configuration.download.automatically")).bindSelected(key::allowed)
  }
}

enum class SharedIndexConfigurableMode { PreBuilt }

/** A download-consent question; [allowed] is the user's answer. */
class IndexDownloadConsentDecisionKey(val id: String) {
  @Volatile var allowed: Boolean = false

  override fun toString() = id
}
