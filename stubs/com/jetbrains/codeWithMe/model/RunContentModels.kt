// Stand-in for the generated protocol models of backend run content: port-forwarding panels and sessions, the processes
// the backend runs (an external-system task, a test framework) and their test events, configuration types.
package com.jetbrains.codeWithMe.model

import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rdclient.client.ProtocolModel
import java.util.WeakHashMap

class ProjectIdModel(val project: Project)
class BePortForwardingPanel(val consoleId: String, val projectId: ProjectIdModel)
data class PortForwardingSessionModel(val ports: List<Int>)
class BackendRunContentModel {
  val portForwardingSessions = ViewableMap<String, PortForwardingSessionModel>()
  /** A process the backend started: for an external-system task, the model id of its events. */
  val processes = com.jetbrains.rd.util.reactive.AsyncSignal<BackendRunProcessModel>()
}
class BackendRunProcessModel(val executionId: Long, val externalSystemTaskId: Long?, val taskName: String, val testFramework: String?,
                             val idBased: Boolean, val consoleTextControlId: com.jetbrains.rd.ide.model.TextControlId?)

/** One test event of an execution, as a service message line of the test framework's output. */
class TestsModel(val executionId: Long, val message: String)
class TestNavigation(val executionId: Long, val testPath: String, val requestFocus: Boolean)
class TestsRunContentModel {
  val testEvent = com.jetbrains.rd.util.reactive.AsyncSignal<TestsModel>()
  val navigate = com.jetbrains.rd.util.reactive.Signal<TestNavigation>()
}

private val runContent = WeakHashMap<ProtocolModel, BackendRunContentModel>()
val ProtocolModel.backendRunContentModel: BackendRunContentModel get() = synchronized(runContent) { runContent.getOrPut(this) { BackendRunContentModel() } }

private val testsRunContent = WeakHashMap<ProtocolModel, TestsRunContentModel>()
fun getTestsRunContentModel(model: ProtocolModel): TestsRunContentModel = synchronized(testsRunContent) { testsRunContent.getOrPut(model) { TestsRunContentModel() } }

class CodeWithMeConfigurationTypeModel(val id: String, val displayName: String, val configurationTypeDescription: String,
                                       val icon: com.jetbrains.rd.ui.icons.IconModel?, val tag: String, val helpTopic: String?, val isManaged: Boolean)
