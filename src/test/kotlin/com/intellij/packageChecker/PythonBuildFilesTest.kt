/*
 * Runs the inspection host on copied Python example projects and checks the problem lines it
 * prints. The projects cover setup.py, Pipfile with its lock and pyproject.toml with its lock.
 * Some tests run one command per host run; others keep one host open through open, edit files
 * between commands and send touch so that the host reads them again. The last test calls
 * dependencyRoots directly to check how each package is mapped to the packages that require it.
 */
package com.intellij.packageChecker

import com.intellij.packageChecker.python.dependencyRoots
import java.io.File
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** setup.py, Pipfile (+Pipfile.lock) and pyproject.toml (+poetry.lock), each with a vulnerable and a safe package. */
class PythonBuildFilesTest {
  /**
   * Passed on every host run; the path at index 1 is reused by open.
   */
  private val advisories = arrayOf("--advisories", "examples/python-advisories.json")
  /**
   * The bracketed text lists the fix names; the fix tests pass that same name to apply the
   * upgrade.
   */
  private val requests = "Dependency requests:2.19.0 is vulnerable, 1 vulnerability: CVE-2018-18074. Upgrade to 2.20.0 [Update requests to 2.20.0]"
  /**
   * urllib3 has empty brackets, so it is reported without a fix.
   */
  private val urllib3 = "Dependency urllib3:1.23 is vulnerable, 1 vulnerability: CVE-2019-11324. []"

  /**
   * exampleCopy gives a folder holding a directory named after the example, so edits touch only
   * this test's copy.
   */
  private fun example(name: String) = File(exampleCopy(name), name)

  /** Opens [dir] in this JVM, so that files can change between commands; returns a runner of commands. */
  private fun open(dir: File): (List<String>) -> List<String> = openHost(dir, advisories[1])::runCommand

  @Test
  fun `declared and transitive vulnerable packages are reported on the declaring line`() {
    assertEquals(listOf("problem: setup.py:6: $requests"), runHost(example("setuppy").path, "inspect", "setup.py", *advisories))
    assertEquals(listOf("problem: Pipfile:6: $requests", "problem: Pipfile:6: $urllib3"), runHost(example("pipenv").path, "inspect", "Pipfile", *advisories))
    assertEquals(listOf("problem: pyproject.toml:6: $requests", "problem: pyproject.toml:6: $urllib3"),
                 runHost(example("poetry").path, "inspect", "pyproject.toml", *advisories))
  }

  @Test
  fun `fix rewrites the version`() {
    // Arguments are the file, the line and the fix name from the problem text; the answer is the
    // rewritten line in that file's own syntax.
    assertEquals(listOf("fixed: setup.py:6:         \"requests==2.20.0\","),
                 runHost(example("setuppy").path, "fix", "setup.py", "6", "Update requests to 2.20.0", *advisories))
    assertEquals(listOf("fixed: Pipfile:6: requests = \"2.20.0\""), runHost(example("pipenv").path, "fix", "Pipfile", "6", "Update requests to 2.20.0", *advisories))
    assertEquals(listOf("fixed: pyproject.toml:6: requests = \"2.20.0\""),
                 runHost(example("poetry").path, "fix", "pyproject.toml", "6", "Update requests to 2.20.0", *advisories))
  }

  @Test
  fun `after touch the inspection follows the changed file`() {
    // Only the formats that name requests on its own line are edited here: Pipfile and
    // pyproject.toml.
    for ((name, file) in listOf("pipenv" to "Pipfile", "poetry" to "pyproject.toml")) {
      val dir = example(name)
      val run = open(dir)
      // Two problems before the edit: requests and the urllib3 reported on the requests line.
      assertEquals(2, run(listOf("inspect", file)).size)
      // Drops every line that starts with requests and leaves the lock file as it was.
      File(dir, file).writeText(File(dir, file).readText().lines().filterNot { it.startsWith("requests") }.joinToString("\n"))
      // Without touch the open host would keep its old model; after touch neither requests nor
      // urllib3 is reported.
      assertEquals(listOf("touched: $file", "no problems"), run(listOf("touch", file)) + run(listOf("inspect", file)))
    }
  }

  @Test
  fun `after touch requirements txt and setup py follow the installed version`() {
    for ((name, file) in listOf("requirements" to "requirements.txt", "setuppy" to "setup.py")) {
      val dir = example(name)
      // A range instead of a pin makes the checked version come from the installed dist-info and
      // not from the declaration.
      File(dir, file).writeText(File(dir, file).readText().replace("requests==2.19.0", "requests>=2.0"))
      val sitePackages = File(dir, "venv/lib/python3.11/site-packages")
      // single fails unless exactly one requests-* entry exists; METADATA is written before the
      // rename, so the file moves with the directory.
      fun install(version: String) = sitePackages.listFiles()!!.single { it.name.startsWith("requests-") }.run {
        File(this, "METADATA").writeText("Name: requests\nVersion: $version\n")
        renameTo(File(sitePackages, "requests-$version.dist-info"))
      }
      // The fixed version is installed first, so the first inspection finds nothing.
      install("2.20.0")
      val run = open(dir)
      assertEquals(listOf("no problems"), run(listOf("inspect", file)))
      // Installing the vulnerable version after the host is open needs touch before the inspection
      // sees it.
      install("2.19.0")
      assertEquals(listOf("touched: $file", "problem: $file:${if (name == "setuppy") 6 else 1}: $requests"), run(listOf("touch", file)) + run(listOf("inspect", file)))
    }
  }

  @Test
  fun `a package maps to every package that requires it directly or not`() {
    // Builds a pypi package with version 1 from the name alone.
    fun pkg(name: String) = Package(PackageType.pypi, null, name, "1")
    // Requirement names differ in case from the package names (B against b, c against C), so the
    // lookup has to match names regardless of case.
    val roots = dependencyRoots(listOf(pkg("a"), pkg("b"), pkg("C"), pkg("d")), mapOf("a" to listOf("B"), "b" to listOf("c")))
    // C is required directly by b and through b by a; the roots come in the order of the input
    // list.
    assertEquals(listOf(pkg("a"), pkg("b")), roots[pkg("C")])
    // A package that nothing requires maps to an empty list, not a missing entry.
    assertEquals(emptyList<Package>(), roots[pkg("d")])
  }
}
