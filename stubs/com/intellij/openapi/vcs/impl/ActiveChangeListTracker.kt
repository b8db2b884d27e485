// Stand-in for the host platform's active change list tracker: the owner's active list is the default one;
// other clients have none unless a plug-in's tracker gives one.
package com.intellij.openapi.vcs.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager

interface ActiveChangeListTracker {
  fun getActiveChangeListId(): String?
}

open class ActiveChangeListTrackerImpl(val project: Project) : ActiveChangeListTracker {
  override fun getActiveChangeListId(): String? =
    if (ClientId.isCurrentlyUnderLocalId) ChangeListManager.getInstance(project).defaultChangeList.id else null
}
