/*
 * Runs notebook-setting with on and expects the settings row unchecked, then checked, and finally
 * the stored showPythonCellsInStructure property read back as true.
 */
package com.intellij.jupyter

import com.intellij.packageChecker.runHost
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JupyterSettingsTest {
  @Test
  fun `show python cells in structure is read and written through its property`() {
    assertEquals(listOf("row: [ ] Show Python cells in structure", "row: [x] Show Python cells in structure",
                        "setting: showPythonCellsInStructure=true"),
                 runHost("examples/shared-indexes", "notebook-setting", "on"))
  }
}
