/*
 * Checks the split VCS features through the host and, for a few helpers, by calling them directly.
 * The host tests cover the local changes tree and its diff, guest change lists, line status icons,
 * and diff chains, navigation and folding. The direct tests cover diff tab names and how node ids
 * are reused between an old and a new changes tree.
 */
package com.intellij.platform.vcs

import com.intellij.packageChecker.runHost
import com.intellij.platform.vcs.backend.split.Node
import com.intellij.platform.vcs.backend.split.NodePresentation
import com.intellij.platform.vcs.backend.split.tryReuseOldIds
import com.intellij.platform.vcs.backend.split.tryReuseOldLeafNodes
import com.intellij.platform.vcs.backend.split.diff.getDiffEditorTabName
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SplitVcsTest {
  /**
   * Each run uses a new empty temporary folder.
   */
  private fun run(vararg args: String) = runHost(Files.createTempDirectory("vcs").toString(), *args)

  @Test
  fun `the local changes window follows the change lists and shows a node's diff`() {
    // local-changes prints the tree at that point, so a.kt is seen changed first and deleted
    // later; show-diff then opens a.kt.
    val out = run("vcs-mark", "a.kt", "changed", "vcs-mark", "b.kt", "added", "local-changes", "vcs-mark", "a.kt", "deleted", "local-changes", "show-diff", "a.kt")
    assertEquals(listOf("title: Commit", "tree: Changes [changelist]", "tree:   a.kt [file-modification]", "tree:   b.kt [file-new]",
                        "title: Commit", "tree: Changes [changelist]", "tree:   b.kt [file-new]", "tree:   a.kt [file-deleted]",
                        "diff: a.kt (DELETED)"), out.filterNot { it.startsWith("change:") })
  }

  @Test
  fun `a guest's edit lands in the guest's list, after the toggle in the default one`() {
    // Cid's first edit goes to Cid's list; after the toggle Cid's edit goes to Changes, and after
    // the second toggle an edit not made by a guest also goes to Changes.
    val out = run("guest", "Cid", "vcs-mark", "a.kt", "changed", "--as", "Cid", "cwm-action", "ToggleCreateChangeListForGuestChanges",
                  "vcs-mark", "b.kt", "changed", "--as", "Cid", "cwm-action", "ToggleCreateChangeListForGuestChanges", "vcs-mark", "c.kt", "changed")
    assertEquals(listOf("change: a.kt MODIFICATION -> Cid", "change: b.kt MODIFICATION -> Changes", "change: c.kt MODIFICATION -> Changes"),
                 out.filter { it.startsWith("change:") })
  }

  @Test
  fun `line status icons carry the user's initials and colours`() {
    // drop(1) skips the line printed by the guest command; a known user gets the initial D, and no
    // user gives a question mark with another background.
    assertEquals(listOf("icon: D bg=#E55765 fg=#FFFFFF", "icon: ? bg=#3574F0 fg=#FFFFFF"), run("guest", "Dee", "user-icon", "Dee", "user-icon").drop(1))
  }

  @Test
  fun `diff helpers extract chains and keep index and caret`() {
    // producers cannot be extracted and give c.txt, preview can and gives a.txt and b.txt; the
    // navigatable args are index and offset, remote adds side 1.
    val out = run("diff-chain", "producers", "diff-chain", "preview", "diff-navigatable", "oneside", "1", "5", "diff-navigatable", "remote", "2", "17")
    assertEquals(listOf("can extract: false", "chain: c.txt", "can extract: true", "chain: a.txt, b.txt",
                        "navigatable: Changes index=1 state=OneSideState(offset=5)", "navigatable: Changes index=2 state=TwoSideState(side=1, offset=17)"), out)
  }

  @Test
  fun `frontend diff saves the caret state and asks the backend for fold texts`() {
    assertEquals(listOf("state: TwoSideState(side=1, offset=42)", "folded: FoldedRangeDescription(description=20 unchanged lines, anchorLine=10)"),
                 run("diff-caret", "1", "42", "diff-fold", "10", "30"))
  }

  @Test
  fun `long tab names are cut at a short first word, else with an ellipsis`() {
    // The first word is short enough, so the name is cut there.
    assertEquals("Changes", getDiffEditorTabName("Changes in some very long file name here.kt"))
    // A first word of 29 characters still fits and is kept whole.
    assertEquals("A".repeat(29), getDiffEditorTabName("A".repeat(29) + " tail"))
    // 30 characters do not fit, so the name is cut to 29 and gets an ellipsis.
    assertEquals("A".repeat(29) + "…", getDiffEditorTabName("A".repeat(30) + " tail"))
  }

  /**
   * Builds a node with a plain presentation holding only the text, and appends the given children.
   */
  private fun node(id: Int, text: String, vararg children: Node) =
    Node(id, NodePresentation(text, null, false, null)).apply { this.children += children }

  @Test
  fun `ids are reused only for unchanged subtrees and leaves`() {
    val old = listOf(node(1, "Changes", node(2, "a.kt"), node(3, "b.kt")), node(4, "Ann", node(5, "c.kt")))
    val new = listOf(node(6, "Changes", node(7, "a.kt")), node(8, "Ann", node(9, "c.kt")), node(10, "Bob", node(11, "b.kt")))
    // Ids are matched first and leaves second, so the moved b.kt leaf can still take its old id 3
    // under the new Bob node.
    tryReuseOldIds(old, new)
    tryReuseOldLeafNodes(old, new)
    // "Changes" lost a child, so it is new; its leaf and the moved leaf keep their ids; "Ann" is unchanged.
    assertEquals(listOf(6, 2, 4, 5, 10, 3), new.flatMap { listOf(it.nodeId) + it.children.map { c -> c.nodeId } })
  }
}
