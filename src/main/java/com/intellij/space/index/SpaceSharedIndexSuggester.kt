/*
 * Supplies shared index suggestions by delegating each request to the project's
 * SpaceSharedIndexService.
 */
package com.intellij.space.index

import com.intellij.indexing.shared.download.SharedIndexSuggester
import com.intellij.indexing.shared.download.SharedIndexSuggestion
import com.intellij.openapi.project.Project

class SpaceSharedIndexSuggester : SharedIndexSuggester{
  override fun suggestRequests(project: Project): List<SharedIndexSuggestion> {
    // The service is looked up on every call, since the suggester keeps no project state.
    return SpaceSharedIndexService.getInstance(project).suggestRequests(project)
  }
}
