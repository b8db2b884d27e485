/*
 * Runs a pre-commit check for malicious packages declared in committed build files. The check is
 * gated by the project's packageCheck setting, which the commit dialog checkbox also edits.
 * runCheck hands the handler, the committed files and a shared AtomicReference to a background
 * check on the default dispatcher, then returns whatever problem that check stored. The public
 * helpers below serve that check.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ui.BooleanCommitOption
import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CommitCheck
import com.intellij.openapi.vcs.checkin.CommitInfo
import com.intellij.openapi.vcs.checkin.CommitProblem
import com.intellij.openapi.vcs.checkin.getCommittedVirtualFiles
import com.intellij.openapi.vcs.ui.RefreshableOnComponent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageService
import com.intellij.platform.util.progress.withProgressText
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiUtilCore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicReference

internal class MaliciousPackageCheckinHandler(
  val project: Project,
) : CheckinHandler(), CommitCheck {

  override fun getExecutionOrder(): CommitCheck.ExecutionOrder = CommitCheck.ExecutionOrder.EARLY

  override fun isEnabled(): Boolean {
    return getSettings().packageCheck
  }

  override fun getBeforeCheckinConfigurationPanel(): RefreshableOnComponent {
    // The checkbox reads and writes packageCheck through a property reference, so toggling it
    // changes what isEnabled returns on later commits.
    return BooleanCommitOption.create(
      project, this, false,
      PackageCheckerBundle.message("malicious.commit.check.title"),
      getSettings()::packageCheck
    )
  }

  private fun getSettings(): MaliciousPackageCheckinHandlerState = MaliciousPackageCheckinHandlerState.getInstance(project)

  override suspend fun runCheck(commitInfo: CommitInfo): CommitProblem? {
    val files = commitInfo.committedVirtualFiles
    // Set by the background check running on the default dispatcher
    val maliciousPackageCommitProblem = AtomicReference<CommitProblem?>()
    withProgressText(PackageCheckerBundle.message("malicious.commit.check.progress.title")) {
      withContext(
        Dispatchers.Default,
        MaliciousPackageCheckinHandlerBackgroundCheck(this@MaliciousPackageCheckinHandler, maliciousPackageCommitProblem, files)
      )
    }
    // If the background check stored nothing, this is null and the check reports no problem.
    return maliciousPackageCommitProblem.get()
  }

  fun getCommitProblemText(maliciousPackages: List<Malicious>): String {
    // With more than one finding, all coordinates are listed and comma-separated, so three
    // findings give the count 3 and "a, b, c". A single finding takes its coordinates through
    // maliciousPackage.vulnerablePackage.pkg. An empty list passes null into the single-package
    // message.
    return if (maliciousPackages.size > 1) {
      PackageCheckerBundle.message(
        "malicious.commit.check.warning.multiple",
        maliciousPackages.size,
        maliciousPackages.joinToString { it.pkg.humanReadableCoordinates }
      )
    }
    else {
      PackageCheckerBundle.message(
        "malicious.commit.check.warning.single",
        maliciousPackages.firstOrNull()?.maliciousPackage?.vulnerablePackage?.pkg?.humanReadableCoordinates
      )
    }
  }

  /**
   * Keeps, in input order, the committed files that resolve to a PSI file the service treats as a
   * build file, and skips files with no PSI file. The PsiManager lookup needs read access.
   */
  fun getBuildPsiFiles(files: List<VirtualFile>, service: PackageService): Array<PsiFile> {
    val psiFiles = ArrayList<PsiFile>()
    val manager = PsiManager.getInstance(project)
    for (file in files) {
      val psiFile = manager.findFile(file)
      if (psiFile != null && service.isBuildFile(psiFile)) {
        psiFiles.add(psiFile)
      }
    }
    return PsiUtilCore.toPsiFileArray(psiFiles)
  }
}
