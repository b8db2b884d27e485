/*
 * Editor tab action over a tab's users, built from 2 and a new CWMEditorTabActionFactory.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabAction
import com.jetbrains.codeWithMe.model.RdUserModel

class CodeWithMeTabAction
    : EditorTabAction<RdUserModel>(2, CWMEditorTabActionFactory())
