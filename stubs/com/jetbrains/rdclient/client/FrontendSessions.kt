// Stand-in for the thin client's project session and its protocol model, one per project.
package com.jetbrains.rdclient.client

import com.intellij.openapi.project.Project
import java.util.WeakHashMap

class ProtocolModel
class FrontendProjectSession(internal val model: ProtocolModel)

private val sessions = WeakHashMap<Project, FrontendProjectSession>()
val Project.frontendProjectSession: FrontendProjectSession get() = synchronized(sessions) { sessions.getOrPut(this) { FrontendProjectSession(ProtocolModel()) } }
val FrontendProjectSession.protocolModel: ProtocolModel get() = model
