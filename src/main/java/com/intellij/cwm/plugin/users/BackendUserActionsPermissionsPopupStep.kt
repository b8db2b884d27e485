/*
 * List popup of permission modes for one client session. Choosing a mode either applies its
 * permission model directly or falls back to the custom dialog and a fixed action.
 */
package com.intellij.cwm.plugin.users

import com.intellij.cwm.plugin.permissions.CustomPermissionsDialog
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.PopupStep
import com.intellij.openapi.ui.popup.util.BaseListPopupStep
import com.intellij.ui.popup.ClosableByLeftArrow
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import kotlin.enums.EnumEntries

class BackendUserActionsPermissionsPopupStep internal constructor(
    private val project: Project,
    private val session: ClientProjectSession,
    private val event: AnActionEvent,
    title: String,
    values: EnumEntries<PermissionsMode>,
) : BaseListPopupStep<PermissionsMode>(title, values), ClosableByLeftArrow {
  override fun onChosen(selectedValue: PermissionsMode?, finalChoice: Boolean): PopupStep<*>? {
    val token = BackendCWMUserFocusHost.Listener.controlToken()
    // The model is looked up only when a control token exists and a value was chosen; otherwise it
    // stays null.
    val model: PermissionModel? = if (token != null && selectedValue != null) CWMHostPopupHandlerNewUI.toModel(selectedValue) else null

    if (token == null) {
      // Without a token the choice is ignored and the action under actionId runs on the original
      // event; !! throws if no action with that id is registered.
      ActionManager.getInstance().getAction(actionId)!!.actionPerformed(event)
    } else {
      if (model == null) {
        // When the choice has no model, the custom permissions dialog opens and then the same
        // action runs.
        CustomPermissionsDialog(project, session).show()
        ActionManager.getInstance().getAction(actionId)!!.actionPerformed(event)
      }
      else {
        CwmSharedPermissionManager.getInstance(project).applyClientPermissionModel(session, model)
      }
    }

    return super.onChosen(selectedValue, finalChoice)
  }

  companion object {
    // Action id, stored XOR-masked
    private val actionId: String = decode("".toCharArray(), 90)

    private fun decode(chars: CharArray, seed: Int): String {
      val keys = intArrayOf(10, 10, 77, 45, 14, 125, 30)
      for (i in chars.indices) {
        // Each char is XORed with seed XOR keys[i % 7], so the seven keys repeat along the array,
        // which is changed in place before the result is interned.
        chars[i] = (chars[i].code xor (seed xor keys[i % 7])).toChar()
      }
      return String(chars).intern()
    }
  }
}
