/*
 * Extends the active change list tracker: when the base lookup finds no active list, a guest
 * session may get a change list created for its client id, while the owner session gets null. An
 * extension property also keeps a client id in a virtual file's user data.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.impl.ActiveChangeListTrackerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.jetbrains.rd.platform.util.userData

class BackendActiveChangeListTracker(
  project: Project,
) : ActiveChangeListTrackerImpl(project) {
  override fun getActiveChangeListId(): String? {
    val activeChangeListId = super.getActiveChangeListId()
    // Only guest sessions get a change list created for them, and only when the setting allows it
    return if (activeChangeListId != null) {
      activeChangeListId
    }
    else if (ClientSessionsUtil.getCurrentSession(application).isOwner ||
             !HostVcsAppSettings.getInstance().createChangeListsForGuestChanges) {
      null
    }
    else {
      // The result is still null when the manager returns no list for the current client.
      BackendChangeListManager.getInstance(project)
        .createChangeListFor(ClientId.current)?.id
    }
  }
}

internal var VirtualFile.vcsClientId: ClientId? by userData()
