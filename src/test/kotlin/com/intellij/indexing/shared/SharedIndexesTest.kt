/*
 * Checks shared-index handling through runHost against the examples/shared-indexes folder:
 * choosing among metadata files, opening a stub chunk and asking which files it accepts, and the
 * settings row for Maven shared indexes. Refusal cases copy the examples to a temporary folder and
 * write metadata variants with one part of indexInfrastructureVersion changed through Jackson. The
 * launcher then runs on that copy, and the example files themselves are not modified.
 */
package com.intellij.indexing.shared

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.packageChecker.runHost
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SharedIndexesTest {
  private val examples = "examples/shared-indexes"

  /**
   * The example contents are copied into the empty temporary folder itself, giving the test a
   * writable copy.
   */
  private fun copyOfExamples(): File = Files.createTempDirectory("shared-indexes").toFile().also { File(examples).copyRecursively(it) }

  /** Writes [target] in this folder: the example metadata [source] with [change] applied to its index versions. */
  private fun File.variant(target: String, source: String, change: (ObjectNode) -> Unit) = apply {
    // The source is always read from the examples folder, not from this copy, and the result is
    // written into the copy, so a target can reuse its source's name, as the chunk metadata test
    // does.
    val tree = jacksonObjectMapper().readTree(File(examples, source)) as ObjectNode
    // change edits the indexInfrastructureVersion node in place, and the whole tree is written
    // afterwards; the cast throws if that node is not a JSON object.
    change(tree.get("indexInfrastructureVersion") as ObjectNode)
    jacksonObjectMapper().writeValue(File(this, target), tree)
  }

  @Test
  fun `picks the fitting metadata with the highest usage score`() {
    val lines = runHost(examples, "shared-indexes", "jdk-17.json", "jdk-21.json", "older-ide.json")
    // The first line is the fingerprint of the running environment, which varies by machine, so
    // only its beginning is checked.
    assertTrue(lines[0].startsWith("fingerprint: IndexInfrastructureVersion(os=["), lines[0])
    // Two metadata files fit and jdk-21.json wins on usage score; older-ide.json is still listed,
    // marked unsuitable.
    assertEquals(listOf("metadata: jdk-17.json suitable", "metadata: jdk-21.json suitable", "metadata: older-ide.json unsuitable",
                        "picked: jdk-21.json"), lines.drop(1))
  }

  @Test
  fun `stub chunk accepts files whose stub versions match it`() {
    // Each file gets an accepts or refuses line in argument order, between the opened and closed
    // lines; stub index id 3 prints a question mark in place of a name.
    assertEquals(listOf("opened: chunk", "serializers: java.FILE, java.CLASS, java.METHOD, properties.PROPERTY",
                        "stub index ids: 1=java.class.shortName, 2=java.method.name, 3=?",
                        "accepts: Main.java", "refuses: app.properties", "accepts: app.js", "accepts: Main.class", "closed: chunk"),
                 runHost(examples, "stub-chunk", "chunk", "Main.java", "app.properties", "app.js", "Main.class"))
  }

  @Test
  fun `maven row shows only while maven shared indexes are enabled`() {
    assertEquals(listOf("section: PreBuilt", "consent key: shared.indexes.maven", "row: Maven [ ] Download shared indexes automatically"),
                 runHost(examples, "index-settings"))
    // With the property set to false the whole section disappears; the finally block clears it so
    // later tests see the default again.
    System.setProperty("shared.indexes.maven", "false")
    try {
      assertEquals(listOf("no shared index settings"), runHost(examples, "index-settings"))
    } finally {
      System.clearProperty("shared.indexes.maven")
    }
  }

  @Test
  fun `metadata of another os, another base version or too few matching indexes is refused`() {
    // Takes the first of the three names whose first three letters do not begin the running
    // os.name, so the variant always names an OS other than the current one.
    val otherOs = listOf("WINDOWS", "MAC", "LINUX").first { !System.getProperty("os.name").uppercase().startsWith(it.take(3)) }
    val dir = copyOfExamples()
      .variant("os.json", "jdk-21.json") { it.putArray("supportedOs").add(otherOs) }
      .variant("base.json", "jdk-21.json") { (it.get("baseIndexes") as ObjectNode).put("product_version", "2024.1") }
      .variant("two.json", "jdk-21.json") { (it.get("fileBasedIndexVersions") as ObjectNode).remove("TrigramIndex") }
    // Each variant differs from jdk-21.json in a single way: its supportedOs, its base product
    // version, or a missing TrigramIndex entry. drop(1) skips the fingerprint, and with every
    // candidate refused nothing is picked.
    assertEquals(listOf("metadata: os.json unsuitable", "metadata: base.json unsuitable", "metadata: two.json unsuitable", "picked: none"),
                 runHost(dir.path, "shared-indexes", "os.json", "base.json", "two.json").drop(1))
  }

  @Test
  fun `equal scores keep the first candidate`() {
    // An empty change writes an identical copy, so both candidates score the same and the one
    // named first on the command line is picked.
    val dir = copyOfExamples().variant("copy.json", "jdk-21.json") { }
    assertEquals("picked: copy.json", runHost(dir.path, "shared-indexes", "copy.json", "jdk-21.json").last())
  }

  @Test
  fun `stub chunk refuses binary files built by another composite builder version`() {
    // Source and target are the same path, so the copy's chunk metadata is overwritten with a
    // different CLASS builder version string.
    val dir = copyOfExamples().variant("chunk/metadata.json", "chunk/metadata.json") {
      (it.get("compositeBinaryStubFileBuilderVersions") as ObjectNode).put("CLASS", "host.PlatformIndexes\$ClassStubBuilder:20;java:3;kotlin:5")
    }
    assertTrue("refuses: Main.class" in runHost(dir.path, "stub-chunk", "chunk", "Main.class"))
  }

  @Test
  fun `a stub chunk opened for writing accepts every file`() {
    // The same app.properties that a chunk opened for reading refuses is accepted once --write is
    // given.
    assertTrue("accepts: app.properties" in runHost(copyOfExamples().path, "stub-chunk", "chunk", "--write", "app.properties"))
  }
}
