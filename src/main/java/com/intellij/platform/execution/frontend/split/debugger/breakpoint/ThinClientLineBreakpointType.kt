package com.intellij.platform.execution.frontend.split.debugger.breakpoint

/** The front end's line breakpoint type: the obfuscator's token, held as the plain path needs it. */
object ThinClientLineBreakpointType {
  @JvmStatic fun branchToken(): Any? = null
}
