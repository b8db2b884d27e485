// Stand-in for the host platform's run of an external-system task: the registered manager's task manager runs the
// task on a background thread; the listener of the run and the console chosen by the console managers print what
// they receive. The tasks still running can be cancelled (the run tab's stop button) or awaited.
package com.intellij.openapi.externalSystem.util

import com.intellij.execution.Executor
import com.intellij.execution.configurations.RunConfiguration
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ExecutionConsole
import com.intellij.openapi.externalSystem.ExternalSystemManager
import com.intellij.openapi.externalSystem.execution.ExternalSystemExecutionConsoleManager
import com.intellij.openapi.externalSystem.model.ProjectSystemId
import com.intellij.openapi.externalSystem.model.execution.ExternalSystemTaskExecutionSettings
import com.intellij.openapi.externalSystem.model.settings.ExternalSystemExecutionSettings
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTask
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskId
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationEvent
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskNotificationListener
import com.intellij.openapi.externalSystem.model.task.ExternalSystemTaskType
import com.intellij.openapi.externalSystem.task.ExternalSystemTaskManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Pair
import com.intellij.openapi.util.UserDataHolderBase
import host.Extensions
import java.util.concurrent.CopyOnWriteArrayList

class ExternalSystemExecuteTaskTask(override val id: ExternalSystemTaskId) : UserDataHolderBase(), ExternalSystemTask

class ExternalSystemRunConfiguration(private val project: Project, val settings: ExternalSystemTaskExecutionSettings) : RunConfiguration {
  override fun getName() = settings.taskNames.joinToString(" ")
  override fun getProject() = project
}

object ExternalSystemUtil {
  class RunningTask(val id: ExternalSystemTaskId, val manager: ExternalSystemTaskManager<*>, val listener: ExternalSystemTaskNotificationListener,
                    val console: ExecutionConsole?, val thread: Thread)

  val running = CopyOnWriteArrayList<RunningTask>()

  /** Runs the tasks of [settings] as execution [executionId]; the settings' user data goes on the task and on its execution settings. */
  @Suppress("UNCHECKED_CAST")
  @JvmStatic fun runTask(settings: ExternalSystemTaskExecutionSettings, project: Project, systemId: ProjectSystemId, executionId: Long) {
    val environment = ExecutionEnvironment(executionId, Executor.RUN, ExternalSystemRunConfiguration(project, settings))
    val manager = Extensions.appExtensions("com.intellij.externalSystemManager").map { it as ExternalSystemManager<*, *, *, *, ExternalSystemExecutionSettings> }
      .firstOrNull { it.getSystemId() == systemId } ?: error("no external system ${systemId.id}")
    val id = ExternalSystemTaskId(systemId, ExternalSystemTaskType.EXECUTE_TASK, project)
    val path = settings.externalProjectPath ?: project.basePath!!
    val task = ExternalSystemExecuteTaskTask(id).also(settings::copyUserDataTo)
    val executionSettings = manager.getExecutionSettingsProvider().`fun`(Pair(project, path)).also(settings::copyUserDataTo)
    val handler = ProcessHandler()
    val consoleManager = Extensions.appExtensions("com.intellij.externalExecutionConsoleManager")
      .map { it as ExternalSystemExecutionConsoleManager<ExecutionConsole, ProcessHandler> }
      .firstOrNull { it.getExternalSystemId() == systemId && it.isApplicableFor(task) }
    val console = consoleManager?.attachExecutionConsole(project, task, environment, handler)
    /**
     * This stub prints each run, its output and its events to standard output, where the platform
     * shows them in its run tool window.
     */
    println("task ${id.id}: ${settings.taskNames.joinToString(" ")} console=${console?.javaClass?.simpleName ?: "none"}")
    val listener = object : ExternalSystemTaskNotificationListener {
      override fun onTaskOutput(id: ExternalSystemTaskId, text: String, stdOut: Boolean) {
        println("task ${id.id} output: ${text.trimEnd()}${if (stdOut) "" else " [stderr]"}")
        if (console != null) consoleManager.onOutput(console, handler, text, if (stdOut) ProcessOutputTypes.STDOUT else ProcessOutputTypes.STDERR)
      }
      override fun onStatusChange(event: ExternalSystemTaskNotificationEvent) = println("task ${event.id.id} event: ${event.description}")
    }
    /**
     * This stub creates the task manager in this process through its no-argument constructor,
     * where the platform goes through its external-system facade, which may run it out of process.
     */
    val taskManager = manager.getTaskManagerClass().getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    val thread = Thread({
      try {
        taskManager.executeTasks(id, settings.taskNames.toMutableList(), path, executionSettings, null, listener)
        println("task ${id.id}: finished")
      } catch (e: Exception) {
        println("task ${id.id}: failed: ${e.javaClass.simpleName}: ${e.message}")
      } finally {
        handler.notifyProcessTerminated()
        running.removeIf { it.id == id }
      }
    }, "external-system-task-${id.id}").apply { isDaemon = true }
    running += RunningTask(id, taskManager, listener, console, thread)
    thread.start()
  }

  /** Presses stop on every running task. */
  fun cancelAll() = running.forEach {
    println("task ${it.id.id}: cancel")
    if (!it.manager.cancelTask(it.id, it.listener)) println("task ${it.id.id}: not cancelled")
  }

  /** Waits (at most [millis] each) for the running tasks to end. */
  fun awaitAll(millis: Long) = running.forEach { it.thread.join(millis) }
}
