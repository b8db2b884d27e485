// Stand-in for the host platform's debugger session and process.
package com.intellij.xdebugger

import com.intellij.openapi.actionSystem.DataKey

abstract class XDebugProcess
class XDebugSession(val debugProcess: XDebugProcess) {
  companion object { @JvmField val DATA_KEY: DataKey<XDebugSession> = DataKey.create("XDebugSession") }
}
