/*
 * Checks the index-suggestions command of runHost: a project whose git origin points at a Space
 * repository gets one project-index suggestion with its path, and one hosted elsewhere gets none.
 */
package com.intellij.space.index

import com.intellij.packageChecker.runHost
import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SpaceSharedIndexTest {
  /**
   * Makes a temporary folder whose .git/config names url as the origin remote, and returns its
   * path for runHost to open.
   */
  private fun projectWithRemote(url: String): String = Files.createTempDirectory("space").toFile().also {
    File(it, ".git").mkdir()
    File(it, ".git/config").writeText("[remote \"origin\"]\n\turl = $url\n\tfetch = +refs/heads/*:refs/remotes/origin/*\n")
  }.path

  @Test
  fun `suggests the project index of a space repository`() {
    assertEquals(listOf("suggestion: SharedIndexSuggestion(kind=project, id=acme/shop/backend)"),
                 runHost(projectWithRemote("https://git.jetbrains.space/acme/shop/backend.git"), "index-suggestions"))
  }

  @Test
  fun `suggests nothing for a repository hosted elsewhere`() {
    assertEquals(listOf("no suggestions"), runHost(projectWithRemote("https://github.com/acme/backend.git"), "index-suggestions"))
  }
}
