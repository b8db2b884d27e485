// Stand-in for the thin client's write-access check: the guest may type.
package com.jetbrains.thinclient.diagnostics

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

object ThinClientWriteAccessUtils { @JvmStatic fun checkAndShowEditorHint(project: Project, editor: Editor) = true }
