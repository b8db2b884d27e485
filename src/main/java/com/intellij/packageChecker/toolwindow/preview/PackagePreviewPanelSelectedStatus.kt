package com.intellij.packageChecker.toolwindow.preview

import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.service.PackageStatus
import com.intellij.packageChecker.service.Unchecked
import com.intellij.packageChecker.toolwindow.ModuleWithPackage
import org.jetbrains.security.package_.Package

/** The selected package's module and current status; null while nothing (or no module's package) is selected. */
internal class PackagePreviewPanelSelectedStatus :
  suspend (ModuleWithPackage?, Map<Package, PackageStatus>) -> Pair<ModuleModel, PackageStatus>? {
  override suspend fun invoke(selected: ModuleWithPackage?, statuses: Map<Package, PackageStatus>): Pair<ModuleModel, PackageStatus>? {
    val module = selected?.module ?: return null
    return module to (statuses[selected.pkg] ?: Unchecked(selected.pkg))
  }
}
