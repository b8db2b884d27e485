// Stand-in for the host platform's VfsUtil: the virtual file of a java.io.File.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtil {
  @JvmStatic fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = file.takeIf { it.exists() }?.let { VirtualFile.of(it) }
}
