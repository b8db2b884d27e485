// Stand-in for the host platform's "Show Diff" action: opening a change's diff prints it.
package com.intellij.openapi.vcs.changes.actions.diff

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change
import java.io.File

object ShowDiffAction {
  @JvmStatic fun showDiffForChange(project: Project, changes: List<Change>) =
    changes.forEach { println("diff: ${File(it.path).relativeToOrNull(File(project.basePath!!))?.path ?: it.path} (${it.type})") }
}
