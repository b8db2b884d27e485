package com.intellij.platform.execution.frontend.split

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.ExecutionDataKeys
import com.intellij.platform.execution.frontend.split.debugger.ThinClientDebugProcess
import com.intellij.util.asSafely
import com.intellij.xdebugger.XDebugSession

/**
 * Prefers the thin client debug session's id over the execution environment's; returns null when
 * the context holds neither.
 */
fun getExecutionId(dataContext: DataContext): Long? {
  val process = dataContext.getData(XDebugSession.DATA_KEY)?.debugProcess?.asSafely<ThinClientDebugProcess>()
  // a thin client debug session answers with its own id, even when that id is null
  if (process != null) return process.sessionModel.executionId
  return dataContext.getData(ExecutionDataKeys.EXECUTION_ENVIRONMENT)?.executionId
}
