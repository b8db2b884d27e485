// Stand-in for the host platform's ProjectLocator: the open project whose folder holds a file.
package com.intellij.openapi.project

import com.intellij.openapi.vfs.VirtualFile

object ProjectLocator {
  /** Projects the host has opened. */
  val openProjects: MutableList<Project> = java.util.concurrent.CopyOnWriteArrayList()

  @JvmStatic fun getInstance() = this

  fun guessProjectForFile(file: VirtualFile): Project? =
    openProjects.firstOrNull { p -> p.basePath?.let { file.path == it || file.path.startsWith("$it/") } == true }
}
