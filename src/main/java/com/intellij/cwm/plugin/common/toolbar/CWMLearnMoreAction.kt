/*
 * Toolbar action that opens a bundle-supplied address in the browser, shown only when CWMAction's
 * gate allows it.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class CWMLearnMoreAction : CWMAction(), DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    // Does nothing when the event carries no project.
    e.project ?: return
    BrowserUtil.browse(CodeWithMeCommonBundle.message(""))
  }
}
