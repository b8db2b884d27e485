package com.intellij.platform.execution.frontend.split.debugger

import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.codeWithMe.model.CodeWithMeSessionModel

/** The front end's debug process of a backend debugger session. */
class ThinClientDebugProcess(val sessionModel: CodeWithMeSessionModel) : XDebugProcess()
