// Stand-in for the collaboration backend's file-visibility extension: whether a guest's session may see a file.
package com.jetbrains.rdserver.permissions.impl

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.vfs.VirtualFile

interface PermissionVisibility {
  fun isVisible(session: ClientProjectSession, file: VirtualFile): Boolean
}
