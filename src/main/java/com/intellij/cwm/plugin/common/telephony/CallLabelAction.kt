/*
 * Toolbar label that is shown only while the project's TelephonyManager exists and holds a
 * session. This is checked on the background thread without creating the service.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ex.ToolbarLabelAction
import com.intellij.openapi.components.serviceIfCreated

class CallLabelAction : ToolbarLabelAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    // A missing project counts as no active call, so the label is hidden.
    val hasActiveCall = e.project?.serviceIfCreated<TelephonyManager>()?.session != null
    e.presentation.isEnabledAndVisible = hasActiveCall

    // The text is taken from the bundle even when the label is hidden.
    e.presentation.text = CodeWithMeCommonBundle.message(messageKey)
  }

  companion object {
    private val messageKey: String = ""
  }
}
