/*
 * Checks the package checker on copies of composer.json, package.json and go.mod projects.
 * Inspections report each vulnerable dependency by file and line with its upgrade fix, and fixes
 * rewrite the declared version. A project kept open in this JVM is expected to pick up edits after
 * a touch command. The open helper uses openHost, which starts a local advisory server and sets
 * the model's server property to it. That lets one Host run several commands while the test
 * rewrites files in between. The last test queries the npm build-file provider directly for
 * transitive roots.
 */
package com.intellij.packageChecker

import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.javascript.NpmBuildFileProvider
import java.io.File
import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** composer.json, package.json and go.mod, each with a vulnerable and a safe package. */
class ComposerNpmGoTest {
  /**
   * advisories[1] is the bare file path that openHost needs, while the whole array is appended to
   * one-shot runHost calls.
   */
  private val advisories = arrayOf("--advisories", "examples/js-php-go-advisories.json")

  /**
   * exampleCopy returns a temporary folder that holds the example under its own name, so this is
   * the writable project folder.
   */
  private fun example(name: String) = File(exampleCopy(name), name)

  /** Opens [dir] in this JVM, so that files can change between commands; returns a runner of commands. */
  private fun open(dir: File): (List<String>) -> List<String> = openHost(dir, advisories[1])::runCommand

  @Test
  fun `the vulnerable declared package of each build file is reported on its line`() {
    // Only the vulnerable declared package is reported; the other declared package prints nothing.
    assertEquals(listOf("problem: composer.json:4: Dependency monolog/monolog:1.17.1 is vulnerable, 1 vulnerability: EXAMPLE-PHP-0001. " +
                        "Upgrade to 1.17.2 [Update monolog/monolog to 1.17.2]"),
                 runHost(example("composer").path, "inspect", "composer.json", *advisories))
    // qs is reported without an upgrade hint, and its fix list is empty.
    assertEquals(listOf("problem: package.json:5: Dependency lodash:4.17.15 is vulnerable, 1 vulnerability: CVE-2021-23337. " +
                        "Upgrade to 4.17.21 [Update lodash to 4.17.21]",
                        "problem: package.json:6: Dependency qs:6.5.2 is vulnerable, 1 vulnerability: CVE-2022-24999. []"),
                 runHost(example("npm").path, "inspect", "package.json", *advisories))
    // go.mod lists the indirect requirement on a line of its own.
    assertEquals(listOf("problem: go.mod:6: Dependency github.com/gin-gonic/gin:v1.6.0 is vulnerable, 1 vulnerability: CVE-2023-29401. " +
                        "Upgrade to v1.9.1 [Update github.com/gin-gonic/gin to v1.9.1]",
                        "problem: go.mod:8: Dependency golang.org/x/text:v0.3.7 is vulnerable, 1 vulnerability: CVE-2022-32149. " +
                        "Upgrade to v0.3.8 [Update golang.org/x/text to v0.3.8]"),
                 runHost(example("gomod").path, "inspect", "go.mod", *advisories))
  }

  @Test
  fun `the fix rewrites the declared version`() {
    // Each row is a list of strings destructured by position, which Kotlin supports for the first
    // five elements.
    for ((name, file, line, fix, text) in listOf(
      listOf("composer", "composer.json", "4", "Update monolog/monolog to 1.17.2", """    "monolog/monolog": "1.17.2","""),
      listOf("npm", "package.json", "5", "Update lodash to 4.17.21", """    "lodash": "4.17.21","""),
      listOf("gomod", "go.mod", "6", "Update github.com/gin-gonic/gin to v1.9.1", "\tgithub.com/gin-gonic/gin v1.9.1"))) {
      val dir = example(name)
      assertEquals(listOf("fixed: $file:$line: $text"), runHost(dir.path, "fix", file, line, fix, *advisories))
      // line is 1-based, so the file's line list is indexed with one less.
      assertEquals(text, File(dir, file).readLines()[line.toInt() - 1])
    }
  }

  @Test
  fun `after touch the model and the inspection follow the changed file`() {
    for ((name, file, vulnerable) in listOf(listOf("composer", "composer.json", "monolog"), listOf("npm", "package.json", "lodash"),
                                            listOf("gomod", "go.mod", "gin-gonic"))) {
      val dir = example(name)
      val run = open(dir)
      assertEquals(1, run(listOf("inspect", file)).count { vulnerable in it })
      // Drops the vulnerable package's line together with any x/text or express line, and joins
      // the rest without a trailing newline.
      File(dir, file).writeText(File(dir, file).readLines().filterNot { vulnerable in it || "x/text" in it || "express" in it }.joinToString("\n"))
      // The touch prints the file name, and the inspection run after it on the same Host finds
      // nothing.
      assertEquals(listOf("touched: $file", "no problems"), run(listOf("touch", file)) + run(listOf("inspect", file)))
    }
    // A locked version changed to a vulnerable one is checked and reported after the lock file's touch.
    val dir = example("composer")
    val lock = File(dir, "composer.lock")
    // The lock is changed to the fixed version before the project opens, so the first inspection
    // finds nothing.
    lock.writeText(lock.readText().replace("\"1.17.1\"", "\"1.17.2\""))
    val run = open(dir)
    assertEquals(listOf("no problems"), run(listOf("inspect", "composer.json")))
    // The lock is rolled back to the vulnerable version while the project stays open, then
    // touched.
    lock.writeText(lock.readText().replace("\"1.17.2\"", "\"1.17.1\""))
    assertEquals(listOf("touched: composer.lock"), run(listOf("touch", "composer.lock")))
    // Only the part before " is " is compared: the manifest line together with the package and
    // version taken from the lock.
    assertEquals("problem: composer.json:4: Dependency monolog/monolog:1.17.1", run(listOf("inspect", "composer.json")).single().substringBefore(" is "))
  }

  @Test
  fun `a transitive npm package is attributed to the declared package it is installed for, nearest copy first`() {
    val dir = example("npm")
    // Adds a nested copy of qs under express's node_modules, with a version different from the
    // top-level qs.
    File(dir, "node_modules/express/node_modules/qs").mkdirs()
    File(dir, "node_modules/express/node_modules/qs/package.json").writeText("""{"name": "qs", "version": "6.11.0"}""")
    // open is called only to open the project; the project is then taken as the last entry of
    // ProjectLocator.openProjects.
    val project = open(dir).let { com.intellij.openapi.project.ProjectLocator.openProjects.last() }
    val provider = BuildFileProvider.EP_NAME.findExtensionOrFail(NpmBuildFileProvider::class.java, project)
    val packageJson = com.intellij.psi.PsiManager.getInstance(project).findFile(
      com.intellij.openapi.vfs.VirtualFile.of(File(dir, "package.json")))!!
    val express = Package(PackageType.npm, null, "express", "4.18.2")
    val lodash = Package(PackageType.npm, null, "lodash", "4.17.15")
    // The nested qs 6.11.0 is mapped to express alone; lodash, although passed in as declared,
    // brings nothing in.
    assertEquals(mapOf(Package(PackageType.npm, null, "qs", "6.11.0") to listOf(express)), provider.getRoots(packageJson, listOf(lodash, express)))
  }
}
