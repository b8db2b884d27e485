/*
 * Covers three collaboration pieces: the cool-icon demo dialog, the per-file user actions on an
 * editor tab, and the name label a remote caret shows. The first two run through runHost and its
 * printed lines. The caret test builds the markup model, the user model and
 * RemoteCaretHighlighterService directly, and checks that the label's lifetime ends when its
 * highlighter is removed.
 */
package com.intellij.cwm.plugin.common

import com.intellij.cwm.plugin.common.control.icons.coolIcon.CWMCoolUserWidget
import com.intellij.cwm.plugin.common.carets.RemoteCaret
import com.intellij.cwm.plugin.common.carets.RemoteCaretData
import com.intellij.cwm.plugin.common.carets.RemoteCaretHighlighterService
import com.intellij.openapi.editor.ex.MarkupModelEx
import com.intellij.openapi.ui.DialogWrapper
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import javax.swing.JLabel
import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CollaborationExtraTest {
  private fun run(vararg args: String) = runHost(Files.createTempDirectory("cwm").toString(), *args)

  @Test
  fun `the cool-icon demo opens its dialog with one widget per character`() {
    val out = run("cwm-action", "CWMCoolIconDemoAction")
    assertTrue("action: CWMCoolIconDemoAction [enabled] Cool Icon Demo" in out, out.toString())
    // The dialog is taken as the last entry in DialogWrapper.open, and the widgets sit in the
    // first child of its content pane.
    val panel = DialogWrapper.open.last().contentPane.getComponent(0) as java.awt.Container
    // '0'..'Z' is a Char range, so it also includes the punctuation characters between the digits
    // and the capitals, in code order; each widget must show exactly one of them, in that order.
    assertEquals(('0'..'Z').map { it.toString() }, panel.components.map { (it as CWMCoolUserWidget).text })
  }

  @Test
  fun `the editor tab shows one action per user in its file and a counter beyond two`() {
    val root = Files.createTempDirectory("cwm")
    Files.writeString(root.resolve("A.kt"), "")
    Files.writeString(root.resolve("B.kt"), "")
    // Guests join as Cid, Ann, Bob; Cid first opens only B.kt, so the first tab-users on A.kt
    // shows just Ann and Bob.
    val out = runHost(root.toString(), "guest", "Cid", "Ann", "Bob", "open-file", "Bob", "A.kt", "open-file", "Ann", "A.kt",
                      "open-file", "Cid", "B.kt", "tab-users", "A.kt", "open-file", "Cid", "A.kt", "tab-users", "A.kt")
    // Ann is listed before Bob although Bob opened A.kt first; once Cid also opens A.kt, two users
    // are shown by name and the third becomes a +1 counter.
    assertEquals(listOf("tab user: Ann [icon]", "tab user: Bob [icon]", "tab user: Ann [icon]", "tab user: Bob [icon]", "tab user: +1 [icon]"),
                 out.filter { it.startsWith("tab user:") })
  }

  @Test
  fun `a remote caret's label shows its user and ends with its highlighter`() {
    val markup = MarkupModelEx()
    val user = RdUserModel(RdUserId("Ann"), "Ann", 1)
    val (label, lifetime) = RemoteCaretHighlighterService().showFromLocalCaret(markup, RemoteCaret(RemoteCaretData(user)))
    // The label text is the user's name padded with one space on each side.
    assertEquals(" Ann ", (label as JLabel).text)
    // Adding and then removing an unrelated highlighter must leave both the lifetime and the label
    // alive.
    markup.removeHighlighter(markup.addRangeHighlighter())
    assertTrue(lifetime.isAlive && label.isVisible)
    // The only highlighter left is the one showFromLocalCaret added; removing it ends the
    // lifetime, hides the label and leaves no listeners on the markup model.
    markup.removeHighlighter(markup.allHighlighters.first())
    assertFalse(lifetime.isAlive || label.isVisible)
    assertTrue(markup.listeners.isEmpty())
  }
}
