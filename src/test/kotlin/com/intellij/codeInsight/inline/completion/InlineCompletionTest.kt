/*
 * The tests run host commands against a temporary folder holding Main.kt, whose last line ends in
 * the middle of a word, and compare the printed lines.
 */
package com.intellij.codeInsight.inline.completion

import com.intellij.packageChecker.runHost
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The backend's inline-completion API as the front end calls it, on an editor over a file of the folder. */
class InlineCompletionTest {
  /**
   * The text is 16 + 11 = 27 characters long, so offset 27 is just after "cou", and the expected
   * suggestion "nter" completes "counter".
   */
  private val dir = Files.createTempDirectory("inline").toFile().also { File(it, "Main.kt").writeText("val counter = 1\nval x = cou") }
  /**
   * The first output line is dropped, so each assertion sees only the answers to the commands.
   */
  private fun inline(vararg args: String) = runHost(dir.path, "inline-editor", "Main.kt", "3", *args).drop(1)

  @Test fun `a request gives the signed suggestion only for the current version of a known editor`() {
    // Editor ids vary between runs, so they are rewritten as 1; the requests that carry version 2
    // or editor 999 both answer none.
    assertEquals(listOf("suggestion: \"nter\" editor=1 session=7", "suggestion: none", "suggestion: none"),
      inline("inline-request", "27", "session", "7", "inline-request", "27", "version", "2", "inline-request", "27", "editor", "999")
        .map { it.replace(Regex("editor=\\d+"), "editor=1") })
  }

  @Test fun `the tooltip action gets the context, hiding ends the session and the events stream`() {
    // The regex needs digits followed by a space, so the tooltip's "editor=true" is left as it is;
    // the second inline-events read finds the events already taken.
    assertEquals(listOf("suggestion: \"nter\" editor=1 session=1", "tooltip action: project=${dir.name} editor=true file=Main.kt", "session: none",
      "backend event: Shown(sessionId=InlineCompletionSessionId(id=1), text=nter)",
      "backend event: Hidden(sessionId=InlineCompletionSessionId(id=1), finishType=ESCAPE_PRESSED)", "backend events: none"),
      inline("inline-request", "27", "inline-tooltip", "inline-hide", "inline-events", "inline-events", "editor", "999")
        .map { it.replace(Regex("editor=\\d+ "), "editor=1 ") })
  }

  @Test fun `each event kind round-trips through its RPC form and a manual call comes back as itself`() {
    // The property is set only for this test and is cleared in finally, so other tests run without
    // it.
    System.setProperty("host.remoteDev", "true")
    try {
      val lines = inline("inline-event", "all")
      // Eleven lines must end in ": equal"; the full list is the failure message.
      assertEquals(11, lines.count { it.endsWith(": equal") }, lines.toString())
      assertEquals("event manual: same object", lines.last())
    } finally { System.clearProperty("host.remoteDev") }
  }
}
