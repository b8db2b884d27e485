package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.permissions.impl.PermissionVisibility

internal class CwmSharedPermissionManagerIsVisibleClosure2(
  private val session: ClientProjectSession,
  private val virtualFile: VirtualFile
) : (PermissionVisibility) -> Boolean {
  override fun invoke(it: PermissionVisibility): Boolean = it.isVisible(session, virtualFile)
}
