/*
 * Exercises the package checker on Maven, Gradle (Groovy and Kotlin script) and module-library
 * examples against a JVM advisories file. One-shot runs chain several commands in one runHost
 * call. The opened helper keeps a Host open, so a test can edit build files, send touch, and check
 * that the dependency models, the global inspect-all report and the resolved-to-declared mappings
 * change accordingly. Some tests bypass the printed output and query services such as
 * ModuleManager, BuildFileProvider extensions and DependencyModifierService on host.project.
 */
package com.intellij.packageChecker

import com.intellij.externalSystem.DependencyModifierService
import com.intellij.openapi.module.ModuleManager
import com.intellij.packageChecker.api.BuildFileProvider
import com.intellij.packageChecker.maven.MavenBuildFileProvider
import com.intellij.packageChecker.model.ProjectDependenciesModel
import com.intellij.packageChecker.model.ProjectSnapshot
import com.intellij.packageChecker.maven.MavenSharedDependenciesModel
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Maven, Gradle and module libraries: inspections, fixes, model refreshes and the global inspection. */
class JvmBuildSystemsTest {
  /**
   * Resolved once to an absolute path, which both runHost and openHost receive.
   */
  private val advisories = File("examples/jvm-advisories.json").absolutePath

  /**
   * Each call works on a fresh copy of the example, and the advisories option comes after all the
   * commands.
   */
  private fun run(example: String, vararg commands: String): List<String> =
    runHost(File(exampleCopy(example), example).path, *commands, "--advisories", advisories)

  /** Opens a copy of [example] and hands it to [block], which runs commands and may change files in between. */
  private fun <T> opened(example: String, block: (host.Host, (List<String>) -> List<String>) -> T): T {
    // Every opened call copies the example again and starts its own server through openHost.
    val host = openHost(File(exampleCopy(example), example), advisories)
    // The block receives the Host, for its root folder and project, and a command runner bound to
    // it.
    return block(host, host::runCommand)
  }

  @Test
  fun `pom declares a vulnerable and a safe dependency and the fix rewrites the version`() {
    // inspect and fix run in one launcher call, so the two problem lines come first and the fix
    // result is last.
    val lines = run("maven", "inspect", "pom.xml", "fix", "pom.xml", "14", "Update spring-webmvc to 5.3.18")
    assertEquals("problem: pom.xml:14: Dependency org.springframework:spring-webmvc:5.3.17 is vulnerable, 1 vulnerability: CVE-2022-22965. " +
                 "Upgrade to 5.3.18 [Update spring-webmvc to 5.3.18]", lines[0])
    assertEquals("problem: pom.xml:14: Dependency org.springframework:spring-beans:5.3.17 is vulnerable, 1 vulnerability: CVE-2022-22965. []", lines[1])
    assertTrue(lines.none { "commons-lang3" in it })
    assertTrue(lines.last().endsWith("<artifactId>spring-webmvc</artifactId><version>5.3.18</version></dependency>"), lines.last())
  }

  @Test
  fun `build gradle and build gradle kts declarations are inspected and fixed`() {
    // For the Groovy script, inspect runs first, then the fix, which prints the rewritten string
    // notation.
    val groovy = run("gradle", "inspect", "build.gradle", "fix", "build.gradle", "10", "Update jackson-databind to 2.9.9.1")
    assertEquals(listOf(
      "problem: build.gradle:10: Dependency com.fasterxml.jackson.core:jackson-databind:2.9.8 is vulnerable, 1 vulnerability: CVE-2019-12384. " +
      "Upgrade to 2.9.9.1 [Update jackson-databind to 2.9.9.1]",
      "fixed: build.gradle:10:     implementation 'com.fasterxml.jackson.core:jackson-databind:2.9.9.1'"), groovy)
    // For the Kotlin script, the fix runs first, so the inspection after it sees the new version
    // and prints no problems.
    val kotlin = run("gradle-kts", "fix", "build.gradle.kts", "7", "Update jackson-databind to 2.9.9.1", "inspect", "build.gradle.kts")
    assertEquals(listOf("fixed: build.gradle.kts:7:     implementation(\"com.fasterxml.jackson.core:jackson-databind:2.9.9.1\")", "no problems"), kotlin)
  }

  @Test
  fun `global inspection reports the resolved package nothing declares, and not once ignored`() {
    // runHostWithUsage keeps the usage lines, so the statistics events of the global run and its
    // fix are checked alongside the problem.
    val lines = runHostWithUsage(File(exampleCopy("maven"), "maven").path, "inspect-all", "--fix", "Declare commons-collections 3.2.2",
                                 "inspect-all", "--advisories", advisories)
    // dropWhile skips everything before the runGlobal event; globalResult 1 matches the single
    // problem, commons-collections 3.2.1, which is resolved but not declared, and the fix declares
    // 3.2.2.
    assertEquals(listOf(
      "usage: vulnerability.package.checker runGlobal",
      "usage: vulnerability.package.checker globalResult 1",
      "problem: maven: Dependency commons-collections:commons-collections:3.2.1 is vulnerable, 1 vulnerability: CVE-2015-7501. Upgrade to 3.2.2 " +
      "Module: maven. Dependency tree: maven:commons-collections:commons-collections:3.2.1 [Declare commons-collections 3.2.2]",
      "usage: vulnerability.package.checker fixGlobal",
      "fixed: Declare commons-collections 3.2.2"), lines.dropWhile { !it.endsWith("runGlobal") }.take(5))
    // The second inspect-all runs after the fix and finds nothing.
    assertEquals("no problems", lines.last())
    // In the libraries example, the same package is ignored for module libraries with the reason
    // Other before inspect-all.
    val ignored = run("libraries", "ignore", "libraries.iml", "maven:commons-collections:commons-collections:3.2.1", "libraries", "Other", "inspect-all")
    assertEquals("no problems", ignored.last())
  }

  @Test
  fun `models follow the build files when they are touched`() {
    opened("maven") { host, exec ->
      assertEquals(1, exec(listOf("inspect-all")).count { it.startsWith("problem:") })
      File(host.root, "dependency-tree.txt").appendText("\\- com.fasterxml.jackson.core:jackson-databind:jar:2.9.8:compile\n")
      assertEquals(1, exec(listOf("inspect-all")).count { it.startsWith("problem:") })
      exec(listOf("touch", "dependency-tree.txt"))
      assertTrue(exec(listOf("inspect-all")).any { "jackson-databind:2.9.8" in it })
    }
    opened("gradle") { host, exec ->
      val script = File(host.root, "build.gradle")
      script.writeText(script.readText().replace("dependencies {\n", "dependencies {\n    implementation 'commons-collections:commons-collections:3.2.1'\n"))
      exec(listOf("touch", "build.gradle"))
      assertTrue(exec(listOf("inspect", "build.gradle")).any { it.startsWith("problem: build.gradle:10: Dependency commons-collections") })
    }
    opened("libraries") { host, exec ->
      File(host.root, ".idea/libraries/commons_collections.xml").writeText(
        "<component name=\"libraryTable\"><library name=\"commons-collections\"><properties maven-id=\"commons-collections:commons-collections:3.2.2\" /></library></component>")
      exec(listOf("touch", ".idea/libraries/commons_collections.xml"))
      assertEquals(listOf("no problems"), exec(listOf("inspect-all")))
    }
  }

  @Test
  fun `project-wide scan lists the packages of Maven libraries and Gradle scripts`() {
    for ((example, expected) in listOf(
      "maven" to setOf("spring-webmvc", "spring-beans", "spring-core", "commons-lang3", "commons-collections"),
      "gradle" to setOf("jackson-databind", "guava", "junit"))) {
      opened(example) { host, _ ->
        val model = ProjectDependenciesModel.EP_NAME.getExtensions(host.project).filterIsInstance<MavenSharedDependenciesModel>().single { it.supports(host.project) }
        // Compared as a set of names, so order and versions do not matter; for Maven the set
        // includes the transitive spring-beans and spring-core.
        assertEquals(expected, model.declaredDependencies(ProjectSnapshot(host.project)).map { it.name }.toSet())
      }
    }
  }

  @Test
  fun `roots map each resolved package to the declared dependency that brings it in`() {
    opened("maven") { host, _ ->
      val module = ModuleManager.getInstance(host.project).modules.single()
      val roots = BuildFileProvider.EP_NAME.findExtensionOrFail(MavenBuildFileProvider::class.java, host.project).getRoots(module)
      // Only the two transitive packages appear as keys, each mapped to spring-webmvc; declared
      // packages do not appear as keys at all.
      assertEquals(mapOf("spring-beans" to listOf("spring-webmvc"), "spring-core" to listOf("spring-webmvc")),
                   roots.entries.associate { (pkg, parents) -> pkg.name to parents.map { it.name } })
    }
  }

  @Test
  fun `a declared dependency without a version takes the resolved one`() {
    opened("maven") { host, exec ->
      val pom = File(host.root, "pom.xml")
      // Removing the version element, which refers to a property, leaves the declared dependency
      // without a version.
      pom.writeText(pom.readText().replace("<version>\${spring.version}</version>", ""))
      exec(listOf("touch", "pom.xml"))
      val module = ModuleManager.getInstance(host.project).modules.single()
      assertEquals(null, DependencyModifierService.getInstance(host.project).declaredDependencies(module).first().unifiedDependency.coordinates.version)
      assertTrue(exec(listOf("inspect", "pom.xml")).first().startsWith("problem: pom.xml:14: Dependency org.springframework:spring-webmvc:5.3.17"))
    }
  }
}
