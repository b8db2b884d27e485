/*
 * Sends backend task commands through the host and checks what the frontend listener sees for one
 * external-system task, from its start to its end. task keeps only task lines and backend stop
 * lines and drops the task number, so expectations do not depend on the id. The test-console case
 * keeps the full output because it also needs test and console lines.
 */
package com.intellij.platform.execution

import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Backend external-system tasks run through the proxy task manager, with a test console when their process names a test framework. */
class ExternalSystemTaskTest {
  /**
   * Each call uses a new empty temporary folder.
   */
  private fun task(vararg args: String) = runHost(Files.createTempDirectory("task").toString(), *args)
    .filter { it.startsWith("task ") || it.startsWith("backend stop") }.map { it.replace(Regex("^task \\d+"), "task") }

  @Test fun `output, status and build events reach the listener and a failure is rethrown at the end`() {
    // The failure is sent before end but shows up last, after the events, once the task ends.
    assertEquals(listOf("task: build console=none", "task output: Compiling", "task event: start id=compile parent=null name=compile time=0",
      "task event: StartEvent id=b1 parent=null: Build started", "task event: finish id=compile parent=null name=compile time=0",
      "task: failed: ExternalSystemException: compilation failed"),
      task("backend", "task", "run", "7", "build", "backend", "task", "output", "7", "Compiling", "backend", "task", "start", "7", "compile",
        "backend", "task", "build", "7", "b1", "Build", "started", "backend", "task", "finish", "7", "compile",
        "backend", "task", "fail", "7", "compilation", "failed", "backend", "task", "end", "7"))
  }

  @Test fun `cancel asks the backend to stop the task, which then ends`() {
    // Output for task 9 does not reach task 8's listener; cancel asks the backend to stop 8, and
    // the task then finishes.
    val lines = task("backend", "task", "run", "8", "test", "backend", "task", "output", "9", "other task", "task-cancel")
    assertEquals(listOf("task: test console=none", "task: cancel", "backend stop task: 8", "task: finished"), lines)
  }

  @Test fun `test events reach the test console over the backend text control and a test location navigates back`() {
    // A backend console tc is made first and task 5 names JUnit with console tc; t1 passes, t2
    // fails, then t1 is navigated to and more text goes to tc.
    val lines = runHost(Files.createTempDirectory("tests").toString(), "backend", "console", "tc", "backend", "task", "run", "5", "test", "test", "JUnit", "console", "tc",
      "backend", "test", "5", "started", "t1", "java:test://a.ATest/t1", "backend", "test", "5", "output", "t1", "hello", "backend", "test", "5", "finished", "t1",
      "backend", "test", "5", "started", "t2", "backend", "test", "5", "failed", "t2", "expected 1", "backend", "test", "5", "finished", "t2",
      "test-navigate", "t1", "backend", "task", "end", "5", "backend", "output", "tc", "x")
    // t1 ends as passed because no failure came before its finish; the console text joins hello
    // and x with an escaped line break.
    assertEquals(listOf("test console: FrontendConsoleViewImpl", "test: started t1", "test output: hello", "test: passed t1", "test: started t2",
      "test: failed t2: expected 1", "test: finished t2", "test navigate: t1 -> navigable", "backend test navigate: 5 a.ATest/t1 focus=true", "console text: hello\\nx"),
      lines.filter { it.startsWith("test") || it.startsWith("backend test") || it.startsWith("console text") })
  }
}
