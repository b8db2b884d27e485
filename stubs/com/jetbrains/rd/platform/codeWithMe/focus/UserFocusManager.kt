// Stand-in for the collaboration platform's user focus manager: this client's active tool window is the last visible one.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager

class UserFocusManager(private val project: Project) {
  fun getCurrentActiveToolWindowId(): String? =
    ToolWindowManager.getInstance(project).let { m -> m.toolWindowIds.lastOrNull { m.getToolWindow(it)?.isVisible == true } }

  companion object {
    @JvmStatic fun getInstance(project: Project): UserFocusManager = project.getService(UserFocusManager::class.java)
  }
}
