/*
 * Checks the run icon badge and the All Configurations toggle through host commands, keeping only
 * the lines each test is about. Each run uses a new empty temporary folder as its project.
 */
package com.intellij.platform.execution

import com.intellij.packageChecker.runHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ExecutionExtraTest {
  private fun host(vararg args: String) = runHost(Files.createTempDirectory("exec").toString(), *args)

  @Test fun `run icons get the badge only while the backend runs that configuration`() {
    // Four run-icon commands give four lines in order; only the App line printed while running is
    // shown has the badge, and Other never gets it.
    assertEquals(listOf("run icon: App", "run icon: App+badge(success)", "run icon: Other", "run icon: App"),
      host("run-icon", "App", "run-icon", "App", "running", "run-icon", "Other", "run-icon", "App", "stopped").filter { it.startsWith("run icon") })
  }

  @Test fun `all configurations toggle follows its state and the backend's group entry`() {
    // The first toggle line shows the default state; after selected and a backend group entry
    // named Run All, the text, the chevron and the selection all change.
    assertEquals(listOf("all configurations: text=All Configurations icon=ChevronRight selected=false",
      "all configurations: text=Run All icon=ChevronDown selected=true"),
      host("all-configurations", "all-configurations", "selected", "group", "Run", "All").filter { it.startsWith("all configurations") })
  }
}
