/*
 * Packages handler.getBuildPsiFiles as a no-argument function. The handler, files and service are
 * fixed at construction, and the lookup runs only when the function is invoked.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.packageChecker.service.PackageService
import com.intellij.psi.PsiFile

internal class MaliciousPackageCheckinHandlerBuildFilesLookup(
  private val handler: MaliciousPackageCheckinHandler,
  private val files: List<VirtualFile>,
  private val packageService: PackageService,
) : () -> Array<PsiFile> {
  override fun invoke() = handler.getBuildPsiFiles(files, packageService)
}
