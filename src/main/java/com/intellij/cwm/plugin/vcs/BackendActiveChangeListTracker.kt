/*
 * Extends the platform's active-changelist tracker for sessions other than the owner. When the
 * base tracker finds no active list and the host setting allows it, a guest session gets a
 * changelist created for its client id by the backend changelist manager. A file extension
 * property stores a nullable client id as user data.
 */
package com.intellij.cwm.plugin.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.impl.ActiveChangeListTrackerImpl
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import com.intellij.platform.vcs.backend.split.BackendChangeListManager
import com.intellij.platform.vcs.backend.split.HostVcsAppSettings
import com.jetbrains.rd.platform.util.userData

@Suppress("TestOnlyProblems")
internal class BackendActiveChangeListTracker(project: Project) : ActiveChangeListTrackerImpl(project) {

  override fun getActiveChangeListId(): String? {
    val superResult = super.getActiveChangeListId()
    if (superResult != null)
      return superResult

    if (ClientSessionsUtil.getCurrentSession(application).isOwner)
      return null

    if (!HostVcsAppSettings.getInstance().createChangeListsForGuestChanges)
      return null

    // The new list's id becomes the active one; if the manager returns null, no list is active.
    return BackendChangeListManager.getInstance(project).createChangeListFor(ClientId.current)?.id
  }

}

internal var VirtualFile.vcsClientId by userData<ClientId?>()
