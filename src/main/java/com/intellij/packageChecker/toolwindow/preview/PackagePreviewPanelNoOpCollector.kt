package com.intellij.packageChecker.toolwindow.preview

import com.intellij.packageChecker.model.ModuleModel
import com.intellij.packageChecker.service.PackageStatus

/** The preview renders in onEach; collecting needs nothing more. */
internal class PackagePreviewPanelNoOpCollector : suspend (Pair<ModuleModel, PackageStatus>?) -> Unit {
  override suspend fun invoke(value: Pair<ModuleModel, PackageStatus>?) {}
}
