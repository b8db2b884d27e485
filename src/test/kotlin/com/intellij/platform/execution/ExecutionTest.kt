/*
 * Sends backend commands through the host and checks the frontend lines they produce: the console
 * that follows output, output-type highlighters, build and sync events, action timestamps, run
 * access and the port-forwarding panel. Each call starts a host in a new empty temporary folder,
 * so no test depends on another one's state.
 */
package com.intellij.platform.execution

import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ExecutionTest {
  private fun backend(vararg args: String) = runHost(Files.createTempDirectory("exec").toString(), *args)

  @Test fun `backend text control becomes a console that follows appended output`() {
    // Opens a console named run, appends hello to it, then ends the backend control.
    val lines = backend("backend", "console", "run", "backend", "output", "run", "hello", "backend", "end")
    // The console starts with no cyclic buffer and no undo, scrolls to the end after output and is
    // disposed when the backend ends.
    assertEquals(listOf("console: run cyclic-buffer=0 undo=off", "console text: hello", "console: scrolled to end", "console: disposed"), lines)
  }

  @Test fun `console highlighters get known output types only`() {
    val lines = backend("backend", "highlight", "SYSTEM_OUTPUT", "backend", "highlight", "BOGUS")
    // A known type maps to itself; an unknown name gets no highlighter, and no exception ends the
    // run.
    assertEquals(listOf("highlighter: SYSTEM_OUTPUT -> SYSTEM_OUTPUT", "highlighter: BOGUS -> none"), lines)
  }

  @Test fun `build events are converted and file messages navigate through the backend`() {
    val lines = backend("backend", "build", "start", "b", "Compile", "backend", "build", "message", "b", "Warning", "unused", "A.java:2:4",
                        "backend", "build", "finish", "b", "Success", "backend", "navigate")
    assertTrue("build console: FrontendConsoleViewImpl text=" in lines, lines.toString())
    assertTrue("build: FileMessageEvent parent=b kind=WARNING group=compiler at A.java:2:4: unused" in lines, lines.toString())
    assertTrue("build: FinishBuildEvent id=b parent=null result=Success: finished" in lines, lines.toString())
    // Navigation is the last step, so its line must come last and name the same position.
    assertEquals("backend navigate: A.java:2:4", lines.last())
  }

  @Test fun `sync events reach the Sync view with their result kinds`() {
    val lines = backend("backend", "sync", "task", "s", "resolve", "backend", "sync", "task-finish", "s", "resolve", "Other")
    // The task's parent is the sync id s, and the result kind Other is kept.
    assertEquals(listOf("sync: StartEvent id=resolve parent=s: resolve", "sync: FinishEvent id=resolve parent=s result=Other: resolve"), lines)
  }

  @Test fun `action timestamps carry the debugger session's id before the environment's`() {
    // Three Stop actions: env 42 with debug session 7, env 42 with debug none, and env 5 with no
    // debug argument.
    val lines = backend("backend-action", "Stop", "env", "42", "debug", "7", "backend-action", "Stop", "env", "42", "debug", "none", "backend-action", "Stop", "env", "5")
    // Each action prints two timestamps: the debug id 7 wins over env 42, debug none gives null
    // for both even with an env id, and without debug the env id 5 is used.
    assertEquals(listOf("timestamp: ExecutionEnvironmentTimestampModel(executionId=7)", "timestamp: RunContentDescriptorTimestampModel(executionId=7)",
                        "timestamp: null", "timestamp: null",
                        "timestamp: ExecutionEnvironmentTimestampModel(executionId=5)", "timestamp: RunContentDescriptorTimestampModel(executionId=5)"), lines)
  }

  @Test fun `run actions are suppressed only without run access`() {
    assertEquals(listOf("run actions suppressed: false"), backend("run-suppressed"))
    // The property is cleared in finally so that later tests run with run access again.
    System.setProperty("thinclient.runAccess", "false")
    try { assertEquals(listOf("run actions suppressed: true"), backend("run-suppressed")) } finally { System.clearProperty("thinclient.runAccess") }
  }

  @Test fun `port-forwarding panel shows only its console's session, on every bind`() {
    // Console c1 binds, sessions exist for c2 on 3000 and c1 on 8080, then c1 binds again and c3
    // binds once.
    val lines = backend("port-forwarding", "c1", "c2:3000", "c1:8080", "port-forwarding", "c1", "port-forwarding", "c3")
    // c1 sees only its own port 8080 on each bind, never c2's 3000, and c3 has no session.
    assertEquals(listOf("port forwarding: c1 -> [8080]", "port forwarding: c1 -> [8080]", "port forwarding: c3 -> no session"), lines)
  }
}
