package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.LocalChangeList

/** Keeps one change list per guest, named after the guest. */
@Service(Service.Level.PROJECT)
class BackendChangeListManager(private val project: Project) {
  /** The change list of [clientId]'s edits, created on first use; null for a client without a session. */
  fun createChangeListFor(clientId: ClientId): LocalChangeList? {
    val name = ClientSessionsManager.getAppSession(clientId)?.name ?: return null
    val manager = ChangeListManager.getInstance(project)
    return manager.findChangeList(name) ?: manager.addChangeList(name, null)
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): BackendChangeListManager = project.getService(BackendChangeListManager::class.java)
  }
}
