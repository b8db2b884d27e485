// Stand-in for the host platform's console view, its output types and a run tab's content descriptor.
package com.intellij.execution.ui

import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable
import javax.swing.JComponent

interface ExecutionConsole : Disposable { val component: JComponent }

interface ConsoleView : ExecutionConsole {
  fun print(text: String, contentType: ConsoleViewContentType)
}

class ConsoleViewContentType(val name: String) {
  override fun toString() = name
  companion object {
    @JvmField val NORMAL_OUTPUT = ConsoleViewContentType("NORMAL_OUTPUT")
    @JvmField val ERROR_OUTPUT = ConsoleViewContentType("ERROR_OUTPUT")
    @JvmField val SYSTEM_OUTPUT = ConsoleViewContentType("SYSTEM_OUTPUT")
    @JvmField val OUTPUT_TYPES = arrayOf(NORMAL_OUTPUT, ERROR_OUTPUT, SYSTEM_OUTPUT)
  }
}

class RunContentDescriptor(val executionConsole: ConsoleView?, val processHandler: ProcessHandler?, val component: JComponent?, val displayName: String) {
  /**
   * False by default in this stub; the platform's descriptor starts with true.
   */
  var isActivateToolWindowWhenAdded = false
  var isAutoFocusContent = false
}
