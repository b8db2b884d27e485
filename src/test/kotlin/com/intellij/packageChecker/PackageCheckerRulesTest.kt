/*
 * Checks single rules of the package checker without a running host. It covers when a cache
 * snapshot counts as changed, when an ignore entry applies, which highlight level a CVSS score
 * gives, and what an unreachable vulnerability server does. A second class checks which rows the
 * inspection popup HTML keeps. Each test builds its own packages, inspection or server and shares
 * no state with the others.
 */
package com.intellij.packageChecker

import com.intellij.packageChecker.inspection.VulnerableLibrariesLocalInspection
import com.intellij.packageChecker.model.ResourceUrl
import com.intellij.packageChecker.model.VulnerabilitiesRepositoryServer
import com.intellij.packageChecker.service.PackageChecker
import com.intellij.packageChecker.service.Safe
import com.intellij.packageChecker.service.Unchecked
import com.intellij.packageChecker.service.Vulnerable
import java.net.ServerSocket
import java.time.LocalDateTime
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.jetbrains.security.ClientData
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.problems.vulnerabilities.Vulnerability
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.jetbrains.security.exceptions.AnalysisException
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PackageCheckerRulesTest {
  private val requests = Package(PackageType.pypi, name = "requests", version = "2.19.0")
  private val six = Package(PackageType.pypi, name = "six", version = "1.16.0")

  @Test
  fun `a status change counts only when the key set or a status class changes`() {
    // Old snapshot: requests is Safe at Date(1); each assertion below compares one new map against
    // it.
    val diff = PackageChecker.CacheDiff(mapOf(requests to Safe(requests, Date(1))))
    // Only the timestamp differs and the status class is still Safe, so this is not a change.
    assertFalse(diff.isChanged(mapOf(requests to Safe(requests, Date(2)))))
    // Same key, but the status class goes from Safe to Unchecked, which counts as a change.
    assertTrue(diff.isChanged(mapOf(requests to Unchecked(requests))))
    // Same status for requests, but six enlarges the key set, which counts as a change.
    assertTrue(diff.isChanged(mapOf(requests to Safe(requests, Date(1)), six to Safe(six, Date(1)))))
  }

  @Test
  fun `an ignore entry applies only to its own module and package pair`() {
    // The three ignore lists are parallel, so index 0 pairs app, requests and Other, and index 1
    // pairs lib, six and Other.
    val inspection = VulnerableLibrariesLocalInspection().apply {
      isIgnoringEnabled = true
      ignoredModules += listOf("app", "lib")
      ignoredPackages += listOf(requests.searchCoordinates, six.searchCoordinates)
      ignoredReasons += listOf("Other", "Other")
    }
    assertTrue(inspection.isIgnorable(requests, "app"))
    // six is ignored only for lib, so asking for it in app must fail even though both the module
    // and the package appear in the lists.
    assertFalse(inspection.isIgnorable(six, "app"))
    inspection.isIgnoringEnabled = false
    // With ignoring switched off, even a matching pair is not ignorable.
    assertFalse(inspection.isIgnorable(requests, "app"))
  }

  @Test
  fun `severity bands set the highlight level`() {
    // Wraps one vulnerability with the given score in a Vulnerable status and reads the name of
    // its highlight type.
    fun levelOf(score: Float) = Vulnerable(VulnerablePackage(requests, listOf(Vulnerability("CVE-1", score, "t")), null, false, "", null), Date())
      .problemHighlightType.name
    // Pins the edges: 6.9 is still a weak warning, 7.0 is a warning, and 9.0 is an error.
    assertEquals(listOf("WEAK_WARNING", "WEAK_WARNING", "WARNING", "ERROR"), listOf(3.9f, 6.9f, 7.0f, 9.0f).map(::levelOf))
  }

  @Test
  fun `a server that does not answer fails the check with the recorded error`() {
    // Binding port 0 gets a free port, and use closes the socket at once, so nothing listens there
    // when the server is called.
    val closedPort = ServerSocket(0).use { it.localPort }
    val server = VulnerabilitiesRepositoryServer(ClientData(null, "token", 0),
                                                 ResourceUrl("http://127.0.0.1:$closedPort", LocalDateTime.now()))
    // runBlocking lets the plain test method await the call; a refused connection must come out as
    // AnalysisException.
    assertThrows(AnalysisException::class.java) { runBlocking { server.getVulnerabilities(listOf(requests, six)) } }
  }
}

class PackageHtmlRendererRulesTest {
  private val pkg = Package(PackageType.pypi, name = "requests", version = "2.19.0")

  /**
   * Score i becomes CVE-i with title i, so the ids below show which input score ended up in which
   * row.
   */
  private fun vulnerable(vararg scores: Float) =
    VulnerablePackage(pkg, scores.mapIndexed { i, score -> Vulnerability("CVE-$i", score, "title $i") }, null, false, "", null)

  @Test
  fun `a popup shows at most four rows, the worst first, and transitive rows only fill what is left`() {
    // Direct scores 1, 9 and 5 become CVE-0, CVE-1 and CVE-2, and transitive scores 2 and 8 become
    // CVE-0 and CVE-1.
    val popup = com.intellij.packageChecker.toolwindow.preview.PackageHtmlRenderer
      .getLocalInspectionPopup(vulnerable(1f, 9f, 5f), vulnerable(2f, 8f), "VulnerableLibrariesLocal")
    // Collects each single-digit CVE id that stands alone between tags, in page order.
    val cves = Regex(">(CVE-\\d)<").findAll(popup).map { it.groupValues[1] }.toList()
    // The direct rows come worst first (9, 5, 1), which leaves one of four rows, and it goes to
    // the worse transitive entry (score 8).
    assertEquals(listOf("CVE-1", "CVE-2", "CVE-0", "CVE-1"), cves)
    assertEquals(1, Regex("Transitive:").findAll(popup).count())
    // Five vulnerabilities in total, four shown, so the link offers all five.
    assertTrue("Show all 5" in popup, popup)
  }
}
