/*
 * Drives the launcher through runHost with scripted command words for following in a shared
 * session, and checks the printed lines: the follow-state pane, user circles, frames, the Esc
 * action's state, tool-window notices and the stored lobby URL. Each run gets a fresh temporary
 * folder as its project root. Assertions select lines by their prefix, so only the order among
 * lines with the same prefix matters.
 */
package com.intellij.cwm.plugin

import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FollowingTest {
  /**
   * Every call makes a new temporary directory, so runs share no project files; the remaining
   * words go to the launcher unchanged, in order.
   */
  private fun run(vararg args: String) = runHost(Files.createTempDirectory("cwm").toString(), *args)
  /**
   * Keeps matching lines in printed order, so the list assertions check both the content and the
   * sequence of one kind of output.
   */
  private fun List<String>.lines(prefix: String) = filter { it.startsWith(prefix) }

  @Test
  fun `the overlay shows who follows whom, full sync, stop and resume`() {
    // Six follow-state calls: only the first, before anyone follows, prints a follow state line,
    // and the other five each print one pane line, which is why the assertions expect one and
    // five.
    val out = run("tool-window", "Project", "guest", "Ann", "Bob", "follow-state", "as", "Ann", "follow", "as", "Bob", "follow",
                  "follow-state", "click", "Ann", "follow-state", "follow-state", "Stop", "follow-state", "Resume", "toolbar",
                  "as", "Ann", "unfollow", "follow-state")
    assertEquals(listOf("follow state: none"), out.lines("follow state:"))
    // Expected progression: both guests follow the host, the host clicks Ann and gets full sync,
    // Stop leaves a stopped full sync, Resume restores it, and after Ann unfollows it is plain
    // following.
    assertEquals(listOf("pane: Followed by Ann, Bob", "pane: Full sync [Stop]", "pane: Stopped full sync with Ann [Resume]",
                        "pane: Full sync [Stop]", "pane: Following Ann [Stop]"), out.lines("pane:"))
    // The toolbar is printed after Resume and before Ann unfollows, so Ann's circle is expected in
    // the FullSync state there.
    assertTrue("circle: A Ann [FullSync]" in out, out.toString())
    // Exactly three frame lines are expected over the whole run; the message argument dumps all
    // output if the count differs.
    assertEquals(3, out.lines("frame: #").size, out.toString())
  }

  @Test
  fun `a lead that does not follow back leaves a plain stopped pane`() {
    // Ann never follows the host here, so stopping gives the plain Stopped following pane instead
    // of the full-sync wording.
    val out = run("tool-window", "Project", "guest", "Ann", "click", "Ann", "follow-state", "follow-state", "Stop")
    assertEquals(listOf("pane: Following Ann [Stop]", "pane: Stopped following Ann [Resume]"), out.lines("pane:"))
  }

  @Test
  fun `the Esc action stops following only while the focus is in an editor`() {
    // The same action is run twice, once before and once after focus moves into an editor.
    val out = run("tool-window", "Project", "guest", "Ann", "click", "Ann", "cwm-action", "CWMEscUnfollowUserAction",
                  "focus", "editor", "cwm-action", "CWMEscUnfollowUserAction", "follow-state")
    // Disabled while focus is outside an editor, enabled once it is inside; the final pane shows
    // that the enabled run stopped following Ann.
    assertEquals(listOf("action: CWMEscUnfollowUserAction [disabled] Stop Following", "action: CWMEscUnfollowUserAction [enabled] Stop Following"),
                 out.lines("action:"))
    assertEquals(listOf("pane: Stopped following Ann [Resume]"), out.lines("pane:"))
  }

  @Test
  fun `an unsupported tool window gets the notice once while someone follows`() {
    // Six commands print a notice line: the four tool-window switches, the notice-close, and the
    // tool-window switches after Ann follows again.
    val out = run("tool-window", "Project", "guest", "Ann", "tool-window", "Run", "--unsupported", "as", "Ann", "follow",
                  "tool-window", "Terminal", "--unsupported", "notice-close", "Terminal", "as", "Ann", "unfollow", "as", "Ann", "follow",
                  "tool-window", "Terminal", "tool-window", "Log")
    // Project and Run print none while nobody follows, even though Run is flagged unsupported;
    // only Terminal, opened while Ann follows, gets the warning, and closing it prints none again.
    assertEquals(listOf("notice: Project none", "notice: Run none", "notice: Terminal [warning] \"\" tooltip \"\"", "notice: Terminal none",
                        "notice: Terminal none", "notice: Log none"), out.lines("notice:"))
  }

  @Test
  fun `the lobby URL is stored in the properties component and read back`() {
    // The first lobby-url has no argument and prints the default value; the second stores a new
    // URL and prints what is read back.
    assertEquals(listOf("lobby url: https://lobby.localhost", "lobby url: https://lobby.test"),
                 run("lobby-url", "lobby-url", "https://lobby.test").lines("lobby url:"))
  }
}
