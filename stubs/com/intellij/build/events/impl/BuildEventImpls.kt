// Stand-in for the host platform's build event and result implementations: plain data printed as one line.
package com.intellij.build.events.impl

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.MessageEvent
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractBuildEvent(override val id: Any, override val parentId: Any?, override val eventTime: Long, override val message: String) : BuildEvent {
  protected open val details = ""
  override fun toString() = "${this::class.java.simpleName.ifEmpty { this::class.java.superclass.simpleName }.removeSuffix("Impl")} id=$id parent=$parentId$details: $message"
}
open class StartEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String) : AbstractBuildEvent(id, parentId, eventTime, message)
open class FinishEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, val result: EventResult) : AbstractBuildEvent(id, parentId, eventTime, message) {
  override val details get() = " result=${result::class.java.simpleName.ifEmpty { "Other" }.removeSuffix("ResultImpl")}"
}
class StartBuildEventImpl(val buildDescriptor: DefaultBuildDescriptor, message: String) : AbstractBuildEvent(buildDescriptor.id, null, buildDescriptor.startTime, message) {
  override val details get() = " descriptor=$buildDescriptor"
}
class FinishBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, result: EventResult) : FinishEventImpl(id, parentId, eventTime, message, result)
class OutputBuildEventImpl(id: Any?, parentId: Any?, message: String, val isStdOut: Boolean) : AbstractBuildEvent(id ?: Any(), parentId, 0, message) {
  override val details get() = " stdout=$isStdOut"
}
class ProgressBuildEventImpl(id: Any, parentId: Any?, eventTime: Long, message: String, val total: Long, val progress: Long, val unit: String) :
  AbstractBuildEvent(id, parentId, eventTime, message) {
  override val details get() = " progress=$progress/$total$unit"
}
open class MessageEventImpl(parentId: Any, override val kind: MessageEvent.Kind, override val group: String, message: String, val detailedMessage: String?) :
  AbstractBuildEvent(Any(), parentId, 0, message), MessageEvent {
  override val details get() = " kind=$kind group=$group"
  override fun toString() = super.toString().replace(Regex(" id=\\S+"), "")
}
open class FileMessageEventImpl(parentId: Any, kind: MessageEvent.Kind, group: String, message: String, detailedMessage: String?, val filePosition: FilePosition) :
  MessageEventImpl(parentId, kind, group, message, detailedMessage) {
  /**
   * Returns null in this stub, unlike the platform, which navigates to the file and line of
   * filePosition.
   */
  open fun getNavigatable(project: Project): Navigatable? = null
  override val details get() = super.details + " at ${filePosition.file.path}:${filePosition.startLine}:${filePosition.startColumn}"
}
class SuccessResultImpl : EventResult
class FailureResultImpl : EventResult
class SkippedResultImpl : EventResult
