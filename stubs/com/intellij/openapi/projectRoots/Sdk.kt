// Stand-in for the host's SDK model, as used by its Python support: an SDK is a named home folder
// on the real disk (for Python, a virtual environment of the opened project).
package com.intellij.openapi.projectRoots

import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile

interface Sdk {
  val name: String
  val homePath: String?
  val homeDirectory: VirtualFile? get() = homePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
}
