/*
 * Converts build events, results and descriptors that arrive as protocol models into the IDE build
 * system's own event and descriptor objects. The entry point dispatches on the event model's
 * subtype and hands results, message kinds and descriptors to the smaller converters below. A
 * start-build event gets a descriptor whose run content shows a console made from the event's text
 * control id. Message events that carry a file position get navigation that goes through the thin
 * client build model.
 */
package com.intellij.platform.execution.frontend.split

import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FilePosition
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.FinishEventImpl
import com.intellij.build.events.impl.FileMessageEventImpl
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.ProgressBuildEventImpl
import com.intellij.build.events.impl.SkippedResultImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.build.events.impl.StartEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.openapi.project.Project
import com.intellij.platform.execution.frontend.split.configurations.ThinClientRunContentHost
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.ThinClientBuildModel
import java.io.File

/**
 * Subtypes are tested in order and the first match wins. Any model no branch covers is wrapped in
 * UnknownBuildEvent instead of raising an error.
 */
fun BuildEventModel.fromProtocolModel(project: Project, buildModel: ThinClientBuildModel): BuildEvent =
  when (this) {
    is StartBuildEventModel -> StartBuildEventImpl(buildDescriptor.fromProtocolModelEx(project, this), message)
    is FinishBuildEventModel -> FinishBuildEventImpl(id, parentId, eventTime, message, buildResult.fromProtocolModel())
    is MessageEventModel -> createMessageEvent(buildModel)
    is OutputBuildEventModel -> OutputBuildEventImpl(id, parentId, message, stdOut)
    is ProgressBuildEventModel -> ProgressBuildEventImpl(id, parentId, eventTime, message, total, progress, unit)
    is FinishEventModel -> FinishEventImpl(id, parentId, eventTime, message, buildResult.fromProtocolModel())
    is StartEventModel -> StartEventImpl(id, parentId, eventTime, message)
    else -> UnknownBuildEvent(this)
  }

private fun MessageEventModel.createMessageEvent(buildModel: ThinClientBuildModel): MessageEvent {
  // Copying the property into a local lets the null check smart-cast it, and the anonymous
  // subclass below captures that same non-null value.
  val filePosition = this.filePosition
  if (filePosition != null) {
    // Message events must carry a parent id; a null one throws here instead of producing an orphan
    // event.
    val parentId = parentId!!
    val kind = kind.fromProtocolModel()
    return object : FileMessageEventImpl(parentId, kind, group, message, detailedMessage, FilePosition(File(filePosition.filePath), filePosition.line, filePosition.column)) {
      // Navigation is answered through the build model and the raw position model, rather than
      // from the local File built above.
      override fun getNavigatable(project: Project): MyFileNavigatable {
        return MyFileNavigatable(project, buildModel, filePosition)
      }
    }
  }
  else {
    val parentId = parentId!!
    val kind = kind.fromProtocolModel()
    return MessageEventImpl(parentId, kind, group, message, detailedMessage)
  }
}

/**
 * An exhaustive when over the enum, so adding a protocol kind stops compilation until it is mapped
 * here.
 */
fun MessageEventKind.fromProtocolModel(): MessageEvent.Kind = when (this) {
  MessageEventKind.Error -> MessageEvent.Kind.ERROR
  MessageEventKind.Warning -> MessageEvent.Kind.WARNING
  MessageEventKind.Info -> MessageEvent.Kind.INFO
  MessageEventKind.Statistics -> MessageEvent.Kind.STATISTICS
  MessageEventKind.Simple -> MessageEvent.Kind.SIMPLE
}

fun BuildResultKindModel.fromProtocolModel(): EventResult = when (this) {
  BuildResultKindModel.Success -> SuccessResultImpl()
  BuildResultKindModel.Failure -> FailureResultImpl()
  BuildResultKindModel.Skipped -> SkippedResultImpl()
  // Other has no matching platform result, so it maps to a bare EventResult with no success,
  // failure or skip meaning.
  BuildResultKindModel.Other -> object : EventResult {}
}

/**
 * Each optional flag is applied only when the model sends it, so a null keeps
 * DefaultBuildDescriptor's own default.
 */
fun BuildDescriptorModel.fromProtocolModel(): DefaultBuildDescriptor {
  val descriptor = DefaultBuildDescriptor(id, title, workingDir, startTime)
  isActivateToolWindowWhenAdded?.let {
    descriptor.isActivateToolWindowWhenAdded = it
  }
  isActivateToolWindowWhenFailed?.let {
    descriptor.isActivateToolWindowWhenFailed = it
  }
  isAutoFocusContent?.let {
    descriptor.isAutoFocusContent = it
  }
  return descriptor
}

fun BuildDescriptorModel.fromProtocolModelEx(project: Project, eventModel: StartBuildEventModel): DefaultBuildDescriptor =
  fromProtocolModel().withContentDescriptor {
    // The console is attached to the text control that the start event names by id.
    val console = ThinClientRunContentHost.createTextControlConsole(project, eventModel.consoleTextControlId)
    // Built with a null process handler and an empty display name; the console component serves as
    // the content.
    RunContentDescriptor(
      console,
      null, console.component,
      ""
    ).apply {
      // The labeled receiver reads the model's flag, because inside apply the bare name would
      // resolve to the RunContentDescriptor's own property.
      this@fromProtocolModelEx.isActivateToolWindowWhenAdded?.let {
        isActivateToolWindowWhenAdded = it
      }
      this@fromProtocolModelEx.isAutoFocusContent?.let {
        isAutoFocusContent = it
      }
    }
  }
