/*
 * Drives the Vulnerable Dependencies tab through the host on a copy of the requirements example,
 * in which requests is vulnerable and six is safe. Each run prints tab, tree, preview, dialog and
 * notification lines, and trees cuts that output into one tree per tab command so that states can
 * be compared in order. The tests cover the empty state, the refresh action, the show-safe toggle,
 * the preview, the ignore dialog and how the tab behaves when the server fails.
 */
package com.intellij.packageChecker

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The "Vulnerable Dependencies" tab on a requirements.txt naming a vulnerable (requests) and a safe (six) package. */
class VulnerableDependenciesTabTest {
  private val folder = exampleCopy("requirements")
  private val project = File(folder, "requirements").path
  private val advisoriesFile = File(folder, "advisories.json")
  /**
   * Placed last on the command line in every run below.
   */
  private val advisories = arrayOf("--advisories", advisoriesFile.path)
  private val tab = arrayOf("tab", "Vulnerable dependencies")
  /**
   * Expected tree rows: the module row, then one indented row per package with its icon name.
   */
  private val module = "tree: requirements python-requirements [Module]"
  private val vulnerable = "tree:   requests:2.19.0 [severity-high]"
  private val safe = "tree:   six:1.16.0 [InspectionsOK]"
  /**
   * Expected both when the server is stopped and when it answers with an error.
   */
  private val notification = "notification: Package checker: Could not check dependencies for vulnerabilities: the server did not answer"

  /**
   * For each tab: line, takes the tree: and empty: lines that follow it up to the first other
   * line, so one tree comes back per tab command.
   */
  private fun trees(lines: List<String>): List<List<String>> =
    lines.indices.filter { lines[it].startsWith("tab:") }.map { at -> lines.drop(at + 1).takeWhile { it.startsWith("tree:") || it.startsWith("empty:") } }

  @Test
  fun `the tab lists the vulnerable dependency under its module and paints`() {
    val png = File(folder, "tab.png")
    val lines = runHost(project, *tab, "--png", png.path, *advisories)
    // One tab, and the safe package is not listed by default.
    assertEquals(listOf(listOf(module, vulnerable)), trees(lines))
    // The --png option wrote a non-empty image.
    assertTrue(png.length() > 0)
  }

  @Test
  fun `a folder without dependencies shows the empty state`() {
    val empty = Files.createTempDirectory("empty").toFile()
    // No dependency files and no advisories: the tab shows the empty-state text and the analyze
    // link.
    assertEquals(listOf(listOf("empty: No vulnerable dependencies found yet", "empty: Analyze dependencies")), trees(runHost(empty.path, *tab)))
  }

  @Test
  fun `the refresh action fills a tab opened after the check and the toggle shows safe packages`() {
    // Order matters: the tab is opened after the inspection, then refreshed, then the toggle is
    // switched on and off with a tab after each step.
    val lines = runHost(project, "inspect", "requirements.txt", *tab, "action", "PCAnalyzeVulnerableDependencies", *tab,
                        "action", "PackageChecker.ShowSafeDependencies", *tab, "action", "PackageChecker.ShowSafeDependencies", *tab, *advisories)
    // The first tab is empty even though the inspection already ran; only the refresh fills it,
    // and the safe row appears only while the toggle is on.
    assertEquals(listOf(listOf("empty: No vulnerable dependencies found yet", "empty: Analyze dependencies"), listOf(module, vulnerable),
                        listOf(module, vulnerable, safe), listOf(module, vulnerable)), trees(lines))
    // The toggle prints its state each time it is used, checked and then unchecked.
    assertTrue("action: PackageChecker.ShowSafeDependencies [x]" in lines && "action: PackageChecker.ShowSafeDependencies [ ]" in lines, lines.toString())
  }

  @Test
  fun `the refresh action checks again after the advisories change`() {
    val none = File(folder, "none.json").apply { writeText("[]") }
    // Swapping the advisories alone leaves the tab as it was; only the refresh checks again, and
    // with no advisories the tree is empty.
    val lines = runHost(project, *tab, "advisories", none.path, *tab, "action", "PCAnalyzeVulnerableDependencies", *tab, *advisories)
    // An empty result after a check prints (empty), not the empty-state text of a tab that was
    // never filled.
    assertEquals(listOf(listOf(module, vulnerable), listOf(module, vulnerable), listOf("tree: (empty)")), trees(lines))
  }

  @Test
  fun `selecting a row or following a dependency link shows the preview`() {
    // The package coordinates are type, null, name and version joined by colons.
    val link = "#package_checker/dependency?inspection=VulnerableLibrariesLocal&pkgCoordinates=pypi:null:requests:2.19.0"
    val lines = runHost(project, *tab, "select", "requests", "link", link, *advisories)
    val preview = listOf(
      "preview: Dependency requests:2.19.0 is vulnerable Upgrade to 2.20.0 Copy safe version to clipboard",
      "  link: Copy safe version to clipboard -> #copyCall2action2.20.0",
      "preview: CVE-2018-18074 7.5 (High) Authorization header sent on redirect to another host Report as false positive",
      "  link: CVE-2018-18074 -> https://osv.dev/vulnerability/CVE-2018-18074",
      "  link: Report as false positive -> #false-positive|CVE-2018-18074",
    )
    // Turns non-breaking spaces into plain ones and runs of spaces into one, then puts back the
    // two-space indent of link lines that the collapse cut to one.
    val shown = lines.filter { it.startsWith("preview:") || it.startsWith("  link:") }.map { it.replace('\u00a0', ' ').replace(Regex(" +"), " ").replace(Regex("^ link"), "  link") }
    // Selecting the row and following the link each show the same preview.
    assertEquals(preview + preview, shown)
  }

  @Test
  fun `the ignore dialog from the popup group drops the package with the default reason`() {
    // The empty string after dialog-ok stands for no typed reason, which is recorded as
    // NOT_EXPLOITABLE; the ignored package then leaves the tree.
    val lines = runHostWithUsage(project, *tab, "select", "requests", "action", "PackageChecker.IgnoreVulnerabilities", "dialog-ok", "", *tab, *advisories)
    assertTrue("dialog row: Package requests:2.19.0 in module requirements" in lines, lines.toString())
    assertTrue("usage: vulnerability.package.checker dependencyIsIgnored NOT_EXPLOITABLE" in lines, lines.toString())
    assertEquals(listOf("tree: (empty)"), trees(lines).last())
  }

  @Test
  fun `a typed reason is kept as another reason`() {
    // Any typed reason is recorded as OTHER.
    val lines = runHostWithUsage(project, *tab, "select", "requests", "action", "PackageChecker.IgnoreVulnerabilities", "dialog-ok", "not used", *advisories)
    assertTrue("usage: vulnerability.package.checker dependencyIsIgnored OTHER" in lines, lines.toString())
  }

  @Test
  fun `a failed re-check shows the error notification and later waits end on it`() {
    // After the first inspection the server is stopped, so the refresh fails; the two tabs after
    // it and the second inspection show what the failure leaves.
    val lines = runHost(project, "inspect", "requirements.txt", "server-stop", *tab, "action", "PCAnalyzeVulnerableDependencies", *tab, *tab,
                        "inspect", "requirements.txt", *advisories)
    assertTrue(notification in lines, lines.toString())
    // The failed check keeps the last good tree.
    assertEquals(listOf(module, vulnerable), trees(lines).last(), lines.toString())
    // The second and third tabs match, so waiting on the failed check ends and does not hang.
    assertEquals(trees(lines)[1], trees(lines)[2])
    // Both inspections still report requests, the second from the kept result.
    assertEquals(2, lines.count { it.startsWith("problem:") && "requests" in it }, lines.toString())
  }

  @Test
  fun `a server answering an error shows the error notification`() {
    // Advisories that are not JSON make the server answer with an error.
    advisoriesFile.writeText("not json")
    assertTrue(notification in runHost(project, *tab, *advisories))
  }
}
