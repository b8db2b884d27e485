// Stand-in for the host platform's commit checks: handlers made by factories, run before a commit.
package com.intellij.openapi.vcs.checkin

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VirtualFile

abstract class CheckinHandler {
  open fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent? = null
}

interface CommitCheck {
  enum class ExecutionOrder { EARLY, MODIFICATION, LATE, POST_COMMIT }

  fun getExecutionOrder(): ExecutionOrder
  fun isEnabled(): Boolean
  suspend fun runCheck(commitInfo: CommitInfo): CommitProblem?
}

/** What is being committed. */
interface CommitInfo {
  val committedVirtualFiles: List<VirtualFile>
}

fun getCommittedVirtualFiles(commitInfo: CommitInfo): List<VirtualFile> = commitInfo.committedVirtualFiles

interface CommitProblem {
  val text: String
}

/** A problem that can show more than its text. */
interface CommitProblemWithDetails : CommitProblem {
  val showDetailsAction: String
  fun showDetails(project: Project)
}

interface CheckinProjectPanel {
  val project: Project
  val virtualFiles: Collection<VirtualFile>
}

class CommitContext

abstract class CheckinHandlerFactory {
  abstract fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler
}
