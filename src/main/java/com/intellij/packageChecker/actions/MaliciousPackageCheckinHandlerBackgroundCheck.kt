package com.intellij.packageChecker.actions

import com.intellij.openapi.vcs.checkin.CommitProblem
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

/**
 * The background step of the commit check: checks the committed build files and leaves a problem
 * in the reference when one declares a malicious package.
 */
internal class MaliciousPackageCheckinHandlerBackgroundCheck(
  private val handler: MaliciousPackageCheckinHandler,
  private val maliciousPackageCommitProblem: AtomicReference<CommitProblem?>,
  private val files: List<VirtualFile>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) = handler.checkBuildFiles(files, maliciousPackageCommitProblem)
}
