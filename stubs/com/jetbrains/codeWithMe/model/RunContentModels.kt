// Stand-in for the generated protocol models of backend run content: port-forwarding panels and sessions.
package com.jetbrains.codeWithMe.model

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdclient.client.ProtocolModel
import java.util.WeakHashMap

class ProjectIdModel(val project: Project)
class BePortForwardingPanel(val consoleId: String, val projectId: ProjectIdModel)
data class PortForwardingSessionModel(val ports: List<Int>)
class BackendRunContentModel { val portForwardingSessions = ViewableMap<String, PortForwardingSessionModel>() }

private val runContent = WeakHashMap<ProtocolModel, BackendRunContentModel>()
val ProtocolModel.backendRunContentModel: BackendRunContentModel get() = synchronized(runContent) { runContent.getOrPut(this) { BackendRunContentModel() } }
