/*
 * Answers what the followed lead has in focus for one project: each member first checks that
 * UserManager has a lead, gives null or false when there is none, and otherwise reads the
 * platform's current focus state.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.focus.UserFocusManager

/** The lead's focus: while this client follows a lead, its selected editor and active tool window are the lead's. */
@Service(Service.Level.PROJECT)
class CWMUserFocusHost(private val project: Project) {
  private val following: Boolean get() = UserManager.getInstance(project).lead.value != null

  val leadActiveToolWindowId: String?
    get() = if (following) UserFocusManager.getInstance(project).getCurrentActiveToolWindowId() else null

  /**
   * True only while following and when editor is the one inside the selected text editor; a
   * selected non-text editor gives false.
   */
  fun isLeadEditor(editor: Editor): Boolean =
    following && (FileEditorManager.getInstance(project).selectedEditor as? TextEditor)?.editor == editor

  companion object {
    @JvmStatic fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }
}
