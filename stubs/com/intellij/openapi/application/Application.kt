// Stand-in for the host platform's application: threads, read/write actions, application services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.project.Project
import java.util.concurrent.Future

fun interface Condition<T> { fun value(t: T): Boolean }
fun interface Computable<T> { fun compute(): T }
fun interface ThrowableComputable<T, E : Throwable> { fun compute(): T }

interface Application : ComponentManager {
  val isHeadlessEnvironment: Boolean
  val isUnitTestMode: Boolean
  val isCommandLine: Boolean
  val isEAP: Boolean
  val isInternal: Boolean
  val isDispatchThread: Boolean
  val messageBus: com.intellij.util.messages.MessageBus

  fun executeOnPooledThread(action: Runnable): Future<*>
  fun invokeLater(runnable: Runnable)
  fun invokeLater(runnable: Runnable, expired: Condition<*>?)
  fun invokeAndWait(runnable: Runnable)
  fun runWriteAction(action: Runnable)
  fun runReadAction(action: Runnable)
  fun assertIsNonDispatchThread()
  fun assertIsDispatchThread()
}

object ApplicationManager {
  private var application: Application? = null

  /**
   * When no application was set, this stub throws IllegalStateException, while the platform's
   * ApplicationManager returns null.
   */
  @JvmStatic fun getApplication(): Application = application ?: error("no application")
  @JvmStatic fun setApplication(app: Application) { application = app }
}

object ReadAction {
  /**
   * The computation runs directly on the caller's thread with no lock, where the platform's
   * ReadAction takes the read lock first.
   */
  @JvmStatic fun <T, E : Throwable> compute(computation: ThrowableComputable<T, E>): T = computation.compute()
  @JvmStatic fun run(action: Runnable) = action.run()
}

object WriteAction {
  @JvmStatic fun <T, E : Throwable> compute(computation: ThrowableComputable<T, E>): T = computation.compute()
  @JvmStatic fun run(action: Runnable) = action.run()
}

suspend fun <T> readAction(action: () -> T): T = action()
/**
 * The project is ignored and the action runs at once, while the platform waits for indexing to
 * finish before running it.
 */
suspend fun <T> smartReadAction(project: Project, action: () -> T): T = action()
suspend fun <T> writeAction(action: () -> T): T = action()
fun <T> runReadAction(action: () -> T): T = action()
fun <T> runWriteAction(action: () -> T): T = action()
