/*
 * Collects Boolean flow values and, for each one, hands the value and button to an update block
 * run on the event dispatch thread, while the button still shows the start-session text.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.openapi.application.EDT
import javax.swing.JButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class CWMHostPopupHandlerNewUIStartSessionCollector(
  private val startSessionText: String,
  private val button: JButton,
) : FlowCollector<Boolean> {
  override suspend fun emit(value: Boolean) {
    // Only touch the button while it still shows the start-session text
    if (startSessionText == button.text) {
      // Swing components must be changed on the EDT, and withContext suspends emit until the
      // update block returns.
      withContext(Dispatchers.EDT, CWMHostPopupHandlerNewUIStartSessionButtonUpdate(button, value))
    }
  }
}
