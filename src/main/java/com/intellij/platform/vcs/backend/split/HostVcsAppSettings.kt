/*
 * An application-level service with one mutable flag that starts as true; getInstance fetches the
 * single application instance.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service

/** The host's VCS settings for collaboration sessions. */
@Service(Service.Level.APP)
class HostVcsAppSettings {
  var createChangeListsForGuestChanges: Boolean = true

  companion object {
    @JvmStatic fun getInstance(): HostVcsAppSettings = ApplicationManager.getApplication().getService(HostVcsAppSettings::class.java)
  }
}
