// Stand-in for the host platform's client sessions: the local owner's session and one per connected guest,
// per application and per project.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project

enum class ClientKind { LOCAL, OWNER, GUEST, REMOTE, ALL;
  fun matches(session: ClientAppSession) = when (this) {
    LOCAL, OWNER -> session.isOwner
    GUEST, REMOTE -> !session.isOwner
    ALL -> true
  }
}

open class ClientAppSession(val clientId: ClientId, val name: String) {
  val isOwner: Boolean get() = clientId == ClientId.localId
  val isGuest: Boolean get() = !isOwner
  val projectSessions: List<ClientProjectSession> get() = ClientSessionsManager.projectSessions.filter { it.appSession == this }
  override fun toString() = "session of $name ($clientId)"
}

open class ClientProjectSession(val appSession: ClientAppSession, val project: Project) {
  val clientId: ClientId get() = appSession.clientId
  val isOwner: Boolean get() = appSession.isOwner
  val isGuest: Boolean get() = appSession.isGuest
  val name: String get() = appSession.name
}

object ClientSessionsManager {
  private val appSessions = mutableListOf(ClientAppSession(ClientId.localId, System.getProperty("user.name") ?: "host"))
  internal val projectSessions = mutableListOf<ClientProjectSession>()

  @JvmStatic fun getAppSessions(kind: ClientKind = ClientKind.ALL): List<ClientAppSession> = synchronized(this) { appSessions.filter(kind::matches) }
  @JvmStatic fun getAppSession(clientId: ClientId): ClientAppSession? = synchronized(this) { appSessions.firstOrNull { it.clientId == clientId } }

  @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind = ClientKind.ALL): List<ClientProjectSession> =
    getAppSessions(kind).map { getOrCreate(it, project) }
  @JvmStatic fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
    getAppSession(clientId)?.let { getOrCreate(it, project) }

  /**
   * Project sessions are made on the first lookup for each pair of app session and project, and
   * they are kept until that client disconnects.
   */
  private fun getOrCreate(app: ClientAppSession, project: Project) = synchronized(this) {
    projectSessions.firstOrNull { it.appSession == app && it.project == project } ?: ClientProjectSession(app, project).also { projectSessions += it }
  }

  /** A client connects (the host's guest command). */
  @JvmStatic fun connect(session: ClientAppSession) = synchronized(this) { appSessions += session }

  /** A client leaves with its project sessions. */
  @JvmStatic fun disconnect(clientId: ClientId) = synchronized(this) {
    appSessions.removeIf { it.clientId == clientId }
    projectSessions.removeIf { it.clientId == clientId }
  }
}

object ClientSessionsUtil {
  @JvmStatic fun getCurrentSession(application: Application): ClientAppSession = ClientSessionsManager.getAppSession(ClientId.current)!!
  @JvmStatic fun getCurrentSession(project: Project): ClientProjectSession = ClientSessionsManager.getProjectSession(project)!!
  @JvmStatic fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
    ClientSessionsManager.getAppSessions(kind).forEach(action)
}
