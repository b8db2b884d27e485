// Stand-in for the host platform's executors (run, debug).
package com.intellij.execution

class Executor(val id: String) {
  companion object { @JvmField val RUN = Executor("Run") }
}
