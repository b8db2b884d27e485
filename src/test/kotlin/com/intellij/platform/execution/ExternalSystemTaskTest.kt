package com.intellij.platform.execution

import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Backend external-system tasks run through the proxy task manager. */
class ExternalSystemTaskTest {
  private fun task(vararg args: String) = runHost(Files.createTempDirectory("task").toString(), *args)
    .filter { it.startsWith("task ") || it.startsWith("backend stop") }.map { it.replace(Regex("^task \\d+"), "task") }

  @Test fun `output, status and build events reach the listener and a failure is rethrown at the end`() {
    assertEquals(listOf("task: build console=none", "task output: Compiling", "task event: start id=compile parent=null name=compile time=0",
      "task event: StartEvent id=b1 parent=null: Build started", "task event: finish id=compile parent=null name=compile time=0",
      "task: failed: ExternalSystemException: compilation failed"),
      task("backend", "task", "run", "7", "build", "backend", "task", "output", "7", "Compiling", "backend", "task", "start", "7", "compile",
        "backend", "task", "build", "7", "b1", "Build", "started", "backend", "task", "finish", "7", "compile",
        "backend", "task", "fail", "7", "compilation", "failed", "backend", "task", "end", "7"))
  }

  @Test fun `cancel asks the backend to stop the task, which then ends`() {
    val lines = task("backend", "task", "run", "8", "test", "backend", "task", "output", "9", "other task", "task-cancel")
    assertEquals(listOf("task: test console=none", "task: cancel", "backend stop task: 8", "task: finished"), lines)
  }
}
