/*
 * Scans the committed files for build files, reads each build file's declared dependencies under a
 * read action, and checks them for malicious packages inside a progress indicator bridged from the
 * coroutine. Hits from every build file are pooled. If any are found, one commit problem is stored
 * in the shared atomic reference. It points at the first hit and the first non-null module id, and
 * its text covers all hits.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.application.readAction
import com.intellij.openapi.progress.coroutineToIndicator
import com.intellij.openapi.vcs.checkin.CommitProblem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.inspection.getModuleId
import com.intellij.packageChecker.service.Malicious
import com.intellij.packageChecker.service.PackageService
import java.util.concurrent.atomic.AtomicReference

internal suspend fun MaliciousPackageCheckinHandler.checkBuildFiles(
    files: List<VirtualFile>,
    maliciousPackageCommitProblem: AtomicReference<CommitProblem?>,
) {
    val packageService = PackageService.getInstance(project)
    // The lookup objects run as the read-action bodies, so build-file resolution and dependency
    // parsing touch PSI only under the read lock.
    val buildFiles = readAction(MaliciousPackageCheckinHandlerBuildFilesLookup(this, files, packageService))
    var moduleId: String? = null
    val maliciousPackages = mutableListOf<Malicious>()

    for (buildFile in buildFiles) {
        val declaredDependencies = readAction(MaliciousPackageCheckinHandlerDeclaredDependenciesLookup(buildFile, packageService))
        // The first build file that yields a module id determines it for the whole commit
        if (moduleId == null) {
            moduleId = getModuleId(buildFile, project)
        }
        maliciousPackages.addAll(coroutineToIndicator(MaliciousPackageCheckinHandlerMaliciousPackagesLookup(this, declaredDependencies)))
    }

    // The reference is written only when something was found, so any value already stored there
    // stays when the check is clean.
    if (maliciousPackages.isNotEmpty()) {
        maliciousPackageCommitProblem.set(MaliciousCommitProblem(
            maliciousPackages.firstOrNull(),
            moduleId,
            getCommitProblemText(maliciousPackages),
            PackageCheckerBundle.message("malicious.commit.check.show.details")
        ))
    }
}
