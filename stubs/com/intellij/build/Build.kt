// Stand-in for the host platform's Build and Sync views: they print the events they receive; a build descriptor; the view settings.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import java.io.File
import java.util.function.Supplier

open class AbstractViewManager(val project: Project, private val view: String) {
  val events = mutableListOf<BuildEvent>()
  /**
   * This stub prints each event to standard output and keeps it in events, unlike the platform,
   * which shows it in the Build or Sync tool window.
   */
  fun onEvent(buildId: Any, event: BuildEvent) {
    events += event
    println("$view: $event")
    if (event is StartBuildEventImpl) event.buildDescriptor.contentDescriptor?.get()?.let { d ->
      val console = d.executionConsole as? ConsoleViewImpl
      d.component
      println("$view console: ${console?.javaClass?.simpleName} text=${console?.consoleEditor?.document?.charsSequence?.toString()?.trimEnd()}")
    }
  }
}
class BuildViewManager(project: Project) : AbstractViewManager(project, "build")
class SyncViewManager(project: Project) : AbstractViewManager(project, "sync")

class DefaultBuildDescriptor(val id: Any, val title: String, val workingDir: String, val startTime: Long) {
  var isActivateToolWindowWhenAdded = false
  var isActivateToolWindowWhenFailed = true
  var isAutoFocusContent = false
  var contentDescriptor: Supplier<RunContentDescriptor>? = null
  fun withContentDescriptor(supplier: Supplier<RunContentDescriptor>) = apply { contentDescriptor = supplier }
  override fun toString() = "$title in $workingDir"
}

data class FilePosition(val file: File, val startLine: Int, val startColumn: Int)

interface BuildViewSettingsProvider { fun isExecutionViewHidden(): Boolean }
