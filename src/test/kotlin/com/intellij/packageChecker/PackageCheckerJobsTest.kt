/*
 * Runs the package checker on a copied Python project whose requirements.txt lists a vulnerable, a
 * malicious and an unflagged package. It checks fixes, ignoring, HTML popups, popup links, the
 * commit check and usage events. The fields copy the example folder when the test instance is
 * built. advise appends entries to that copy's advisories JSON before a run, so the example files
 * themselves stay unchanged.
 */
package com.intellij.packageChecker

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** A requirements.txt naming a vulnerable, a malicious and a safe package. */
class PackageCheckerJobsTest {
  /**
   * JUnit 5 creates a new instance for each test method by default, so every test gets its own
   * copy.
   */
  private val folder = exampleCopy("malicious")
  private val project = File(folder, "malicious").path
  private val advisories = arrayOf("--advisories", File(folder, "advisories.json").path)
  /**
   * The malicious package gets no fix, hence the empty brackets.
   */
  private val maliciousProblem = "problem: requirements.txt:2: Dependency ctx:0.1.2 is malicious []"

  /** Adds the advisory [entry] to the copied advisories. */
  private fun advise(entry: String) = File(folder, "advisories.json").run { writeText(readText().trimEnd().removeSuffix("]") + ", $entry]") }

  @Test
  fun `the fix rewrites the vulnerable line and the next inspection checks the new version`() {
    // A later advisory range covers requests 2.20.0 itself, so after the fix the next inspection
    // reports that version with a new upgrade.
    advise("""{"type": "pypi", "name": "requests", "affected": ">=2.20.0,<2.22.0", "cve": "CVE-2099-0001", "cvssScore": 6.1, "title": "Later", "fixedVersion": "2.22.0"}""")
    // --html adds popup lines to the first inspection; the final three lines come from the fix and
    // the second inspection.
    val lines = runHost(project, "inspect", "requirements.txt", "--html", "fix", "requirements.txt", "1", "Update requests to 2.20.0",
                        "inspect", "requirements.txt", *advisories)
    val popup = lines.first { it.startsWith("popup:") }
    // The popup must name the original CVE, contain a value rendered between HTML tags, and give
    // the 2.20.0 upgrade.
    assertTrue("CVE-2018-18074" in popup && ">7.5<" in popup && "Upgrade to 2.20.0" in popup, popup)
    assertEquals(listOf("fixed: requirements.txt:1: requests==2.20.0",
                        "problem: requirements.txt:1: Dependency requests:2.20.0 is vulnerable, 1 vulnerability: CVE-2099-0001. Upgrade to 2.22.0 [Update requests to 2.22.0]",
                        maliciousProblem), lines.takeLast(3))
    assertEquals("requests==2.20.0", File(project, "requirements.txt").readLines()[0])
  }

  @Test
  fun `an ignored package is no longer reported in its module`() {
    // Ignoring requests for module malicious with reason Other leaves only the malicious problem.
    assertEquals(listOf("ignored: pypi:requests:2.19.0 in malicious: Other", maliciousProblem),
                 runHost(project, "ignore", "requirements.txt", "requests", "malicious", "Other", "inspect", "requirements.txt", *advisories))
  }

  @Test
  fun `a package the advisories mark malicious is reported as malicious with its popup`() {
    val lines = runHost(project, "inspect", "requirements.txt", "--html", *advisories)
    val at = lines.indexOf(maliciousProblem)
    assertTrue(at >= 0, lines.toString())
    // The popup for the malicious problem is printed on the line right after it.
    assertTrue("Malicious package: 1 risk found" in lines[at + 1] && "MAL-2022-0001" in lines[at + 1], lines[at + 1])
  }

  @Test
  fun `only trusted references are opened from popup links`() {
    val link = "#package_checker/cve?inspection=VulnerableLibrariesLocal&reference="
    // The reference parameter is URL-encoded; only the first of the two links produces a browse
    // line.
    val lines = runHost(project, "link", link + "https%3A%2F%2Fosv.dev%2Fvulnerability%2FCVE-1", "link", link + "https%3A%2F%2Fevil.example%2Fx")
    assertEquals(listOf("browse: https://osv.dev/vulnerability/CVE-1"), lines.filter { it.startsWith("browse:") })
    // Handling links also prints the inspection's description, which comes first in the output.
    assertTrue(lines.first().startsWith("description: Reports dependencies declared in build files"), lines.first())
  }

  @Test
  fun `the commit check stops build files declaring malicious packages unless it is turned off`() {
    val option = "option: [x] Check for malicious packages"
    // A second malicious package, evil, is declared and given an installed dist-info folder in the
    // virtual environment.
    File(project, "requirements.txt").appendText("evil==1.0\n")
    File(project, "venv/lib/python3.11/site-packages/evil-1.0.dist-info").mkdirs()
    advise("""{"type": "pypi", "name": "evil", "affected": "==1.0", "cve": "MAL-2099-0002", "cvssScore": 9.0, "title": "Steals keys", "malicious": true}""")
    // Each commit first prints the option's state: requirements.txt is stopped and both malicious
    // packages are listed, an unrelated METADATA file passes, and with the option turned off
    // requirements.txt passes.
    assertEquals(listOf(option, "commit problem: 2 malicious packages are declared: ctx:0.1.2, evil:1.0", option, "commit: ok",
                        "option: [ ] Check for malicious packages", "commit: ok"),
                 runHost(project, "commit", "requirements.txt", "commit", "venv/lib/python3.11/site-packages/six-1.16.0.dist-info/METADATA",
                         "commit", "--off", "Check for malicious packages", "requirements.txt", *advisories))
  }

  @Test
  fun `inspections report their results to the usage statistics`() {
    // The local inspection emits a localResult usage event, which only runHostWithUsage keeps.
    assertTrue("usage: vulnerability.package.checker localResult 1" in runHostWithUsage(project, "inspect", "requirements.txt", *advisories))
  }
}
