/*
 * Runs session scenarios through runHost and checks the toolbar circles, balloons, notifications,
 * action visibility and call state that the host prints for them. A circle prints the user's
 * initial, name and follow mode, and an action prints as enabled, disabled or hidden with its
 * text. The call tests feed call events in order and compare the joined, joining, browser and
 * window flags printed after each event.
 */
package com.intellij.cwm.plugin.common

import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CollaborationTest {
  private fun run(vararg args: String) = runHost(Files.createTempDirectory("cwm").toString(), *args)

  @Test
  fun `circles follow the session and the toolbar actions change the following`() {
    // Three toolbar prints: after the host clicks Ann, after forcing others to follow, and after
    // the unfollow action and Bob's leaving.
    val out = run("guest", "Ann", "Bob", "click", "Ann", "toolbar", "cwm-action", "CWMForceOthersToFollowAction", "toolbar",
                  "cwm-action", "CWMCurrentLeadUnfollowAction", "leave", "Bob", "toolbar")
    // Each toolbar print includes the enabled Learn More action, so splitting the joined output on
    // it yields one chunk per toolbar, and each chunk keeps only its circle lines.
    val toolbars = out.joinToString("\n").split("action: Learn More [enabled]").map { it.lines().filter { l -> l.startsWith("circle:") } }
    assertEquals(listOf("circle: H Host [None]", "circle: A Ann [Follow]", "circle: B Bob [None]"), toolbars[0])
    // After CWMForceOthersToFollowAction, the host's circle changes to Follow and Ann's to
    // FullSync, while Bob stays None.
    assertEquals(listOf("circle: H Host [Follow]", "circle: A Ann [FullSync]", "circle: B Bob [None]"), toolbars[1])
    // The unfollow action returns Ann to None while the host keeps Follow, and Bob's circle
    // disappears once he leaves.
    assertEquals(listOf("circle: H Host [Follow]", "circle: A Ann [None]"), toolbars[2])
    // Clicking Ann's circle also prints a jump to Ann's cursor.
    assertTrue("jump: to Ann's cursor" in out)
  }

  @Test
  fun `one's own circle offers to make everyone follow`() {
    // Clicking one's own circle shows a balloon with a link; after following that link, only the
    // host's circle is Follow and both guests stay None.
    val out = run("guest", "Ann", "Bob", "click", "Host", "balloon-link", "toolbar")
    assertTrue("balloon: Host [link: ]" in out, out.toString())
    assertEquals(listOf("circle: H Host [Follow]", "circle: A Ann [None]", "circle: B Bob [None]"), out.filter { it.startsWith("circle:") })
  }

  @Test
  fun `a guest's request to be followed is followed from its notification`() {
    // Ann sends the request as a guest; the host answers through the notification's Follow action,
    // and the toolbar then shows Ann as followed.
    val out = run("guest", "Ann", "as", "Ann", "request", "notification-action", "Follow", "toolbar")
    assertTrue("notification: Following: Ann asks you to follow them [Follow]" in out, out.toString())
    assertTrue("circle: A Ann [Follow]" in out, out.toString())
  }

  @Test
  fun `unfollow and single-user actions hide while nobody is led or there are no users`() {
    // Each action is run in a state where it is hidden: the unfollow while nobody is led, and
    // single-user follow after the only guest has left.
    val out = run("guest", "Ann", "cwm-action", "CWMCurrentLeadUnfollowAction", "leave", "Ann", "cwm-action", "CWMSingleUserFollowAction")
    assertTrue("action: CWMCurrentLeadUnfollowAction [hidden] Unfollow" in out, out.toString())
    assertTrue("action: CWMSingleUserFollowAction [hidden] Follow" in out, out.toString())
  }

  @Test
  fun `the call follows its events and a closed toolbar offers to come back`() {
    // Call events arrive in order, the toolbar is printed during and after the call, and then
    // hiding the new main toolbar raises a notification whose Show toolbar action is invoked.
    val out = run("call", "start", "call", "event", "conferenceJoined", "true", "call", "event", "ready", "call", "event", "openWindow",
                  "guest", "Ann", "toolbar", "call", "end", "toolbar", "ui-setting", "showNewMainToolbar", "false", "notification-action", "Show toolbar")
    assertTrue("call: joined=false joining=true browser=false window=false" in out, out.toString())
    assertTrue("call: joined=true joining=false browser=true window=false" in out, out.toString())
    assertTrue("call: joined=true joining=false browser=true window=true" in out, out.toString())
    assertEquals(1, out.count { it == "action:  [enabled]" }, out.toString()) // the call label, gone after the call ended
    assertTrue(out.any { it.startsWith("notification: The toolbar with the session's users is hidden") }, out.toString())
    // The effect of Show toolbar is checked on the UISettings instance itself rather than in the
    // printed output.
    assertTrue(com.intellij.ide.ui.UISettings.getInstance().showNewMainToolbar)
  }

  @Test
  fun `a join timeout leaves the call unjoined and only a call in the browser opens its window when ready`() {
    // joinTimeout clears joining without joining, so the next ready changes nothing; ready after
    // conferenceJoined true also sets window.
    val out = run("call", "start", "call", "event", "joinTimeout", "call", "event", "ready", "call", "event", "conferenceJoined", "true",
                  "call", "event", "ready")
    // Five call lines, one per event in order: start, joinTimeout, ready, conferenceJoined, ready.
    assertEquals(listOf("call: joined=false joining=true browser=false window=false", "call: joined=false joining=false browser=false window=false",
                        "call: joined=false joining=false browser=false window=false", "call: joined=true joining=false browser=true window=false",
                        "call: joined=true joining=false browser=true window=true"), out.filter { it.startsWith("call:") })
  }
}
