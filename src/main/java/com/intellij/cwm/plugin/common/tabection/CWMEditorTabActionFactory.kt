/*
 * Creates editor-tab actions for RdUserModel users: a single-user action per index and a
 * several-users action given max, all sharing the one CWMEditorTabDataProvider this factory
 * creates.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabActionFactory
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabBaseAction
import com.jetbrains.codeWithMe.model.RdUserModel

internal class CWMEditorTabActionFactory : EditorTabActionFactory<RdUserModel> {
  private val provider = CWMEditorTabDataProvider()
  override fun createTabAction(index: Int): EditorTabBaseAction<RdUserModel> = CWMSingleUserAction(index, provider)

  override fun createTabMoreAction(max: Int): EditorTabBaseAction<RdUserModel> {
    return CWMSeveralUsersAction(max, provider)
  }
}
