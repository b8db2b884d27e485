/*
 * Lists, for an editor tab, the connected users other than this client whose current file path
 * equals the file's path. Users without properties are left out, because their null current file
 * never matches.
 */
package com.intellij.cwm.plugin.common.tabection

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.fileEditor.impl.tabActions.base.EditorTabDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.codeWithMe.model.RdUserModel

/** The other connected users whose current file is [file]. */
internal class CWMEditorTabDataProvider : EditorTabDataProvider<RdUserModel> {
  override fun getList(project: Project, file: VirtualFile): List<RdUserModel> {
    val userManager = UserManager.getInstance(project)
    return userManager.connectedUsers.filter { it != userManager.me.value && userManager.getUserProperties(it)?.currentFile?.value == file.path }
  }
}
