/*
 * Predicate over permission visibilities, fixed to one client project session and one file, that
 * delegates to isVisible with both.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rdserver.permissions.impl.PermissionVisibility

internal class CwmSharedPermissionManagerVisibilityFilter(
  private val session: ClientProjectSession,
  private val virtualFile: VirtualFile
) : (PermissionVisibility) -> Boolean {
  override fun invoke(visibility: PermissionVisibility): Boolean = visibility.isVisible(session, virtualFile)
}
