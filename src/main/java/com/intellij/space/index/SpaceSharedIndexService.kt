/*
 * Reads the project's .git/config line by line and turns each distinct matching remote URL path
 * into one project shared-index suggestion.
 */
package com.intellij.space.index

import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import java.io.File

/** Shared indexes for repositories hosted on Space: one project index per Space remote of the project's git repository. */
@Service(Service.Level.PROJECT)
class SpaceSharedIndexService {
  fun suggestRequests(project: Project): List<SharedIndexSuggestion> {
    // A project without a base path, or without a config file, gives an empty list.
    val config = File(project.basePath ?: return emptyList(), ".git/config").takeIf { it.isFile } ?: return emptyList()
    // Lines are trimmed first, so indented "url =" entries match, and distinct drops repeated
    // remotes.
    return config.readLines().mapNotNull { REMOTE.find(it.trim())?.groupValues?.get(1) }.distinct()
      .map { SharedIndexSuggestion("project", it) }
  }

  companion object {
    /**
     * Accepts https or ssh git@ URLs and captures three path segments, dropping a trailing .git
     * and slash: ".../a/b/c.git" gives "a/b/c".
     */
    private val REMOTE = Regex("""^url\s*=\s*(?:https://|ssh://git@)git\.jetbrains\.space/([^/\s]+/[^/\s]+/[^/\s]+?)(?:\.git)?/?$""")

    fun getInstance(project: Project): SpaceSharedIndexService = project.getService(SpaceSharedIndexService::class.java)
  }
}
