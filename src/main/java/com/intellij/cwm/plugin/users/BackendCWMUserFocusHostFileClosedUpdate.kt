/*
 * Works like the active-document update, but instead of writing a document id it only removes the
 * client's entry.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

// Drops the client from the active clients of every remote project session.
class BackendCWMUserFocusHostFileClosedUpdate(val currentClientId: ClientId) : Update(currentClientId) {
  override fun run() {
    // Removing an absent key has no effect, so running this for a client with no entry changes
    // nothing.
    ClientSessionsUtil.forEachSession(getApplication(), ClientKind.REMOTE) { appSession ->
      appSession.projectSessions.forEach { session ->
        session.protocolModel.cwmActiveClientsModel.activeClients.remove(currentClientId.value)
      }
    }
  }
}
