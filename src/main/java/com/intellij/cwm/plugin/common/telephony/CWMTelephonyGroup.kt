/*
 * Action group that is visible only during a live call. On background-thread updates it reads the
 * project's TelephonyManager session and shows the group only when the conference is joined and
 * the connection has not failed.
 */
package com.intellij.cwm.plugin.common.telephony

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.project.DumbAware

class CWMTelephonyGroup : DefaultActionGroup(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // With no project, the presentation is left as it was.
    val project = e.project ?: return
    // serviceIfCreated reads the manager without creating it. A missing service or a missing
    // session both hide the group.
    val session = project.serviceIfCreated<TelephonyManager>()?.session
    if (session == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }
    e.presentation.isEnabledAndVisible = session.conferenceJoined.value && !session.connectionFailed.value
  }
}
