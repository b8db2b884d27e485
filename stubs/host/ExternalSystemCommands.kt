// Host stand-in: `backend task ...` plays the backend of external-system tasks (it starts a task's process and sends
// the task's events under its model id, and ends the task when the front end asks it to stop); `task-cancel` presses
// stop on the running tasks; `backend test ...` sends the test events of an execution as its framework's service
// messages, and `test-navigate` goes to a test from the test console. Model extensions reach the solution listeners
// of their type.
package host

import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.externalSystem.util.ExternalSystemUtil
import com.jetbrains.codeWithMe.model.BackendRunProcessModel
import com.jetbrains.codeWithMe.model.TestsModel
import com.jetbrains.codeWithMe.model.getTestsRunContentModel
import com.jetbrains.codeWithMe.model.backendRunContentModel
import com.jetbrains.rd.ide.model.*
import com.jetbrains.rd.protocol.SolutionExtListener
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdclient.client.frontendProjectSession
import com.jetbrains.rdclient.client.protocolModel
import java.lang.reflect.ParameterizedType

private val created = java.util.WeakHashMap<Any, Unit>()

/** Hands [model] once to each registered solution listener whose model type it has; false when it was handed already. */
fun Host.extensionCreated(lifetime: Lifetime, model: Any): Boolean {
  if (synchronized(created) { created.put(model, Unit) } != null) return false
  val session = ClientSessionsManager.getProjectSessions(project).first()
  for (listener in Extensions.appExtensions("com.intellij.rdclient.solutionExtListener")) {
    val type = generateSequence<Class<*>>(listener.javaClass) { it.superclass }.flatMap { it.genericInterfaces.asSequence() }
      .filterIsInstance<ParameterizedType>().firstOrNull { it.rawType == SolutionExtListener::class.java }?.actualTypeArguments?.single()
    @Suppress("UNCHECKED_CAST")
    if (type is Class<*> && type.isInstance(model)) (listener as SolutionExtListener<Any>).extensionCreated(lifetime, session, model)
  }
  return true
}

private val externalSystemModels = java.util.WeakHashMap<Any, CWMExternalSystemModel>()

/** `backend task run ID NAME [test FRAMEWORK [console TEXT_CONTROL]] | output ID TEXT | start|status|finish ID EVENT | build ID EVENT TEXT | fail ID TEXT | end ID`. */
fun Host.externalSystemEvent(lifetime: Lifetime, a: List<String>) {
  val model = synchronized(externalSystemModels) {
    externalSystemModels.getOrPut(project) {
      CWMExternalSystemModel().also { m -> m.stopTask.advise(lifetime) { println("backend stop task: $it"); m.onEnd.fire(OnEndArgs(ExternalSystemTaskIdModel(it))) } }
    }
  }
  extensionCreated(lifetime, model)
  val protocol = project.frontendProjectSession.protocolModel
  extensionCreated(lifetime, protocol.backendRunContentModel)
  extensionCreated(lifetime, protocol.getThinClientBuildModel())
  fun arg(i: Int) = a.getOrNull(i) ?: throw CommandFailure("backend task: missing argument ${i + 1}")
  val id = ExternalSystemTaskIdModel(arg(1).toNumber("task id"))
  fun descriptor() = OperationDescriptorModel(arg(2), 0)
  when (arg(0)) {
    "run" -> {
      val options = a.drop(3).chunked(2).associate { it[0] to it.getOrNull(1) }
      protocol.backendRunContentModel.processes.fire(BackendRunProcessModel(id.id, id.id, arg(2), options["test"], true, options["console"]?.let(::TextControlId)))
    }
    "output" -> model.onTaskOutput.fire(OnTaskOutputArgs(id, a.drop(2).joinToString(" ") + "\n", true))
    "start" -> model.onStatusChange.fire(OnStatusChangeArgs(id, ExternalSystemStartEventModel(arg(2), null, descriptor())))
    "status" -> model.onStatusChange.fire(OnStatusChangeArgs(id, ExternalSystemStatusEventModel(arg(2), null, descriptor())))
    "finish" -> model.onStatusChange.fire(OnStatusChangeArgs(id, ExternalSystemFinishEventModel(arg(2), null, descriptor())))
    "build" -> model.onStatusChangeBuild.fire(OnStatusChangeArgs2(id, StartEventModel(arg(1), arg(2), null, 0, a.drop(3).joinToString(" "))))
    "fail" -> model.onFailure.fire(OnFailureArgs(id, a.drop(2).joinToString(" ")))
    "end" -> model.onEnd.fire(OnEndArgs(id))
    else -> throw CommandFailure("backend task run|output|start|status|finish|build|fail|end ID ...")
  }
}

/** Presses stop on the running external-system tasks and waits for them to end. */
fun Host.taskCancel() {
  ExternalSystemUtil.cancelAll()
  awaitTasks()
}

/** Lets the queued events reach the tasks, then waits for the tasks that are ending. */
fun awaitTasks() {
  javax.swing.SwingUtilities.invokeAndWait {}
  ExternalSystemUtil.awaitAll(5_000)
}

/** `backend test EXEC started NAME [LOCATION] | failed NAME MESSAGE | finished NAME | output NAME TEXT | done`. */
fun Host.testEvent(lifetime: Lifetime, a: List<String>) {
  val model = getTestsRunContentModel(project.frontendProjectSession.protocolModel)
  if (extensionCreated(lifetime, model)) model.navigate.advise(lifetime) { println("backend test navigate: ${it.executionId} ${it.testPath} focus=${it.requestFocus}") }
  fun arg(i: Int) = a.getOrNull(i) ?: throw CommandFailure("backend test: missing argument ${i + 1}")
  fun esc(s: String) = s.replace("|", "||").replace("'", "|'").replace("]", "|]").replace("\n", "|n")
  val message = when (arg(1)) {
    "started" -> "testStarted name='${esc(arg(2))}'" + (a.getOrNull(3)?.let { " locationHint='${esc(it)}'" } ?: "")
    "failed" -> "testFailed name='${esc(arg(2))}' message='${esc(a.drop(3).joinToString(" "))}'"
    "finished" -> "testFinished name='${esc(arg(2))}'"
    "output" -> "testStdOut name='${esc(arg(2))}' out='${esc(a.drop(3).joinToString(" "))}'"
    "done" -> "testingFinished"
    else -> throw CommandFailure("backend test EXEC started|failed|finished|output|done ...")
  }
  model.testEvent.fire(TestsModel(arg(0).toNumber("execution id"), "##teamcity[$message]"))
}

/** Navigates from the newest test console to test [args]`[0]`. */
fun Host.testNavigate(args: List<String>) {
  val view = com.intellij.execution.testframework.sm.runner.ui.SMTRunnerConsoleView.views.lastOrNull() ?: throw CommandFailure("no test console")
  view.navigate(args.singleOrNull() ?: throw CommandFailure("test-navigate NAME"))
}
