/*
 * Queued update that writes the document a client has open into the active-clients map of every
 * remote project session, keyed by the client id.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * The client id also serves as the update's identity.
 */
@Suppress("IncorrectServiceRetrieving")
class BackendCWMUserFocusHostActiveDocumentUpdate internal constructor(private val clientId: ClientId, private val document: Document): Update(clientId) {
  override fun run() {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) {
      val focusHost = BackendCWMUserFocusHost.Listener.controlToken()
      for (projectClientSession in it.projectSessions) {
        val activeClients = projectClientSession.protocolModel.cwmActiveClientsModel.activeClients
        val documentSynchronizer = BackendDocumentHost.getInstance(it).tryGetSynchronizer(document)
        // A null token leaves the current application session's lambda and moves to the next
        // session, skipping its remaining project sessions.
        if (focusHost == null)
          return@forEachSession

        // A document with no synchronizer in that session drops the client's entry instead of
        // storing an id.
        if (documentSynchronizer == null) {
          activeClients.remove(clientId.value)
        }
        else {
          activeClients[clientId.value] = documentSynchronizer.documentId
        }
      }
    }
  }
}
