// Stand-in for the generated protocol models of text controls, highlighters and build events: plain data and signals.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.AsyncSignal

data class TextControlId(val name: String)
class TextControlModel(val extensions: List<Any>)
enum class TextControlConsoleInfo { ConsoleViewImpl }
class ConsoleTextControlExtension(val consoleInfo: TextControlConsoleInfo)
class HighlighterModel
open class HighlighterExtension
class ConsoleContentTypeHighlighterExtension(val contentType: String) : HighlighterExtension()

enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }
enum class BuildResultKindModel { Success, Failure, Skipped, Other }
class FilePositionModel(val filePath: String, val line: Int, val column: Int)
class BuildDescriptorModel(val id: String, val title: String, val workingDir: String, val startTime: Long,
                           val isActivateToolWindowWhenAdded: Boolean? = null, val isActivateToolWindowWhenFailed: Boolean? = null,
                           val isAutoFocusContent: Boolean? = null)

open class BuildEventModel(val buildId: String, val id: String, val parentId: String?, val eventTime: Long, val message: String)
class StartBuildEventModel(buildId: String, val buildDescriptor: BuildDescriptorModel, val consoleTextControlId: TextControlId?, message: String) :
  BuildEventModel(buildId, buildId, null, buildDescriptor.startTime, message)
class FinishBuildEventModel(buildId: String, eventTime: Long, message: String, val buildResult: BuildResultKindModel) :
  BuildEventModel(buildId, buildId, null, eventTime, message)
class MessageEventModel(buildId: String, parentId: String?, val kind: MessageEventKind, val group: String, message: String,
                        val detailedMessage: String?, val filePosition: FilePositionModel?) : BuildEventModel(buildId, message, parentId, 0, message)
class OutputBuildEventModel(buildId: String, parentId: String?, message: String, val stdOut: Boolean) : BuildEventModel(buildId, message, parentId, 0, message)
class ProgressBuildEventModel(buildId: String, id: String, parentId: String?, eventTime: Long, message: String, val total: Long, val progress: Long, val unit: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)
class StartEventModel(buildId: String, id: String, parentId: String?, eventTime: Long, message: String) : BuildEventModel(buildId, id, parentId, eventTime, message)
class FinishEventModel(buildId: String, id: String, parentId: String?, eventTime: Long, message: String, val buildResult: BuildResultKindModel) :
  BuildEventModel(buildId, id, parentId, eventTime, message)

/**
 * These signals reach only handlers advised on this same object in this process, unlike the
 * generated protocol model, whose signals also carry each fired value across the connection to the
 * other side.
 */
class ThinClientBuildModel {
  val buildEvent = AsyncSignal<BuildEventModel>()
  val syncEvent = AsyncSignal<BuildEventModel>()
  val navigateToFile = AsyncSignal<FilePositionModel>()
}

open class ActionTimestampModel
data class ExecutionEnvironmentTimestampModel(val executionId: Long) : ActionTimestampModel()
data class RunContentDescriptorTimestampModel(val executionId: Long) : ActionTimestampModel()
