// Stand-in for the host platform's progress API: cancellation checks and task running.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking

class ProcessCanceledException : RuntimeException()

interface ProgressIndicator {
  var text: String?
  var text2: String?
  var fraction: Double
  var isIndeterminate: Boolean
  val isCanceled: Boolean
  fun cancel()
  fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}

enum class PerformInBackgroundOption { ALWAYS_BACKGROUND, DEAF }

abstract class Task(val project: Project?, val title: String) {
  abstract fun run(indicator: ProgressIndicator)
  open fun onFinished() {}

  abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean = true,
                                val backgroundOption: PerformInBackgroundOption? = null) : Task(project, title) {
    fun queue() = ProgressManager.getInstance().run(this)
  }
}

open class ProgressManager {
  /**
   * The indicator is ignored and the process runs directly, unlike the platform, which runs it
   * with that indicator as the current one.
   */
  fun runProcess(process: Runnable, indicator: ProgressIndicator?) = process.run()

  fun <T> runProcess(process: () -> T, indicator: ProgressIndicator?): T = process()

  /** Runs the task's body on a pooled thread. */
  fun run(task: Task) {
    ApplicationManager.getApplication().executeOnPooledThread {
      try { task.run(com.intellij.openapi.progress.util.ProgressIndicatorBase()) } finally { task.onFinished() }
    }
  }

  fun runProcessWithProgressAsynchronously(task: Task.Backgroundable, indicator: ProgressIndicator) {
    ApplicationManager.getApplication().executeOnPooledThread {
      try { task.run(indicator) } finally { task.onFinished() }
    }
  }

  companion object {
    private val instance = ProgressManager()
    @JvmStatic fun getInstance(): ProgressManager = instance
    /**
     * This checks only the thread's interrupt flag, unlike the platform, which checks the current
     * progress indicator.
     */
    @JvmStatic fun checkCanceled() { if (Thread.currentThread().isInterrupted) throw ProcessCanceledException() }
  }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking { action() }

/** Runs indicator-based code from a coroutine. */
@Suppress("RedundantSuspendModifier")
suspend fun <T> coroutineToIndicator(action: () -> T): T = action()
