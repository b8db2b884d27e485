/*
 * Checks that calls into functions named by advisories are reported on the calling line, in
 * Python, JavaScript and Go examples. check runs the inspection with HTML output, expects one
 * problem line and one popup line, then lets the test raise the library to a fixed version and
 * expects no problems. The last test keeps one host open and uses touch on go.mod to make it read
 * the module's libraries again.
 */
package com.intellij.packageChecker

import com.intellij.packageChecker.model.SERVER_URL_PROPERTY
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.condition.EnabledIf

/** Calls into functions that advisories name as vulnerable, in Python, JavaScript and Go sources. */
class VulnerableApiTest {
  /**
   * Relative path, resolved from the working directory of the test run.
   */
  private val advisories = "examples/vulnerable-api/advisories.json"

  /**
   * Each language folder is copied first, so edits happen in the copy only.
   */
  private fun example(lang: String) = File(exampleCopy("vulnerable-api/$lang"), "vulnerable-api/$lang")

  /**
   * --html adds the popup line that check expects as the second output line.
   */
  private fun inspect(dir: File, file: String) = runHost(dir.path, "inspect", file, "--html", "--advisories", advisories)

  /**
   * Replaces every match in the file, not just the first.
   */
  private fun File.edit(name: String, from: String, to: String) = File(this, name).let { it.writeText(it.readText().replace(from, to)) }

  /** The vulnerable call is reported on its line with the popup, the safe call is not, and none once the fixed version is in. */
  private fun check(dir: File, file: String, expected: String, raise: File.() -> Unit) {
    val out = inspect(dir, file)
    assertEquals(expected, out.first())
    // Exactly one problem and its popup; the safe call in the same file must add no line.
    assertEquals(2, out.size)
    assertTrue(out[1].startsWith("popup: <html>") && "Call into a vulnerable API: 1 vulnerability" in out[1], out[1])
    // raise runs with the example folder as receiver, so its relative file names resolve there.
    dir.raise()
    assertEquals(listOf("no problems"), inspect(dir, file))
  }

  /** Python libraries come from the Pipenv/Poetry models (TextedPythonDependenciesModel): runs once the Pipenv model is registered. */
  @Test
  @EnabledIf("pipenvModelRegistered")
  fun `python call of a vulnerable function`() = check(example("python"), "app.py",
    "problem: app.py:3: requests.get is a vulnerable API of requests 2.19.0 []") {
    // Declared version and lock are both raised, so neither can still give the vulnerable version.
    edit("Pipfile", "2.19.0", "2.20.0")
    edit("Pipfile.lock", "2.19.0", "2.20.0")
    val site = File(this, "venv/lib/python3.11/site-packages")
    // The folder is renamed first, so the METADATA edit below uses the new folder name.
    File(site, "requests-2.19.0.dist-info").renameTo(File(site, "requests-2.20.0.dist-info"))
    edit("venv/lib/python3.11/site-packages/requests-2.20.0.dist-info/METADATA", "2.19.0", "2.20.0")
  }

  /**
   * Named by EnabledIf; it reads plugin.xml relative to the working directory and returns true
   * when the Pipenv model is listed.
   */
  fun pipenvModelRegistered() = "python.PipenvDependenciesModel" in File("src/main/resources/META-INF/plugin.xml").readText()

  @Test
  fun `javascript call of a vulnerable function`() = check(example("js"), "app.js",
    "problem: app.js:3: lodash/index.js.merge is a vulnerable API of lodash 4.17.15 []") {
    // lodash is raised both in the declaration and in the installed package.
    edit("package.json", "4.17.15", "4.17.21")
    edit("node_modules/lodash/package.json", "4.17.15", "4.17.21")
  }

  @Test
  fun `go call of a vulnerable function`() = check(example("go"), "main.go",
    "problem: main.go:6: golang.org/x/text/language.Parse is a vulnerable API of golang.org/x/text v0.3.7 []") {
    // For Go, go.mod alone sets the version.
    edit("go.mod", "v0.3.7", "v0.3.8")
  }

  @Test
  fun `a changed go mod refreshes the libraries of the module`() {
    val dir = example("go")
    // The test starts from the fixed version so that the later downgrade is the change under test.
    dir.edit("go.mod", "v0.3.7", "v0.3.8")
    // start returns the port; the property points the host at this local server. The local host
    // below is declared later, so here the name still means the host package.
    System.setProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:${host.VulnerabilityServer.start(File(advisories).toPath())}")
    val host = host.Host.open(dir)
    // Captures what the host prints for one command, restores System.out even if the command
    // throws, and keeps only problem lines and the no-problems line.
    fun run(vararg command: String): List<String> {
      val out = ByteArrayOutputStream()
      val previous = System.out
      System.setOut(PrintStream(out, true))
      try { host.execute(command.toList()) } finally { System.setOut(previous) }
      return out.toString().lines().filter { it.startsWith("problem") || it == "no problems" }
    }
    assertEquals(listOf("no problems"), run("inspect", "main.go"))
    // The downgrade alone is not seen by the open host; touch makes it read go.mod again.
    dir.edit("go.mod", "v0.3.8", "v0.3.7")
    run("touch", "go.mod")
    assertEquals(1, run("inspect", "main.go").size)
  }
}
