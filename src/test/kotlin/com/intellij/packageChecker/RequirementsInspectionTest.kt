/*
 * Runs the inspection host on a copy of the requirements example and checks its output for
 * requirements.txt. Each test edits the advisories file or the requirements file in its own copy
 * before running.
 */
package com.intellij.packageChecker

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RequirementsInspectionTest {
  /**
   * JUnit creates a new instance for each test by default, so each test gets a fresh copy and the
   * files written below do not leak.
   */
  private val folder = exampleCopy("requirements")
  private val project = File(folder, "requirements").path
  private val advisories = File(folder, "advisories.json")

  @Test
  fun `vulnerable installed requirement is reported on its line only`() {
    assertEquals(
      listOf("problem: requirements.txt:1: Dependency requests:2.19.0 is vulnerable, 1 vulnerability: CVE-2018-18074. " +
             "Upgrade to 2.20.0 [Update requests to 2.20.0]"),
      runHost(project, "inspect", "requirements.txt", "--advisories", advisories.path)
    )
  }

  @Test
  fun `no advisory for the installed versions gives no problems`() {
    // An empty advisory list matches nothing.
    advisories.writeText("[]")
    assertEquals(listOf("no problems"), runHost(project, "inspect", "requirements.txt", "--advisories", advisories.path))
  }

  @Test
  fun `a requirement that is not installed is checked at its declared version`() {
    File(project, "requirements.txt").appendText("flask==0.12\n")
    // The advisory names Flask while the file says flask, and 0.12 falls under <1.0; with no fixed
    // version given, the problem has no fix.
    advisories.writeText("""[{"type":"pypi","name":"Flask","affected":"<1.0","cve":"CVE-2018-1000656","cvssScore":7.5,"title":"Denial of service"}]""")
    assertEquals(
      listOf("problem: requirements.txt:3: Dependency flask:0.12 is vulnerable, 1 vulnerability: CVE-2018-1000656. []"),
      runHost(project, "inspect", "requirements.txt", "--advisories", advisories.path)
    )
  }
}
