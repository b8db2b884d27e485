package com.intellij.packageChecker.toolwindow.preview

import com.intellij.packageChecker.service.PackageStatus
import com.intellij.packageChecker.service.Vulnerable
import java.awt.BorderLayout
import javax.swing.JPanel

/**
 * The head of the preview: the status header of the selected package. Each new status also passes the
 * package's safe version (null when there is none) to [onSafeVersion].
 */
class PackageTitlePanel(
  private val onSafeVersion: ((String?) -> Unit)?,
  private val renderer: TextDescriptionRenderer,
) : JPanel(BorderLayout()) {
  private val header = renderer.createPane()

  /** The safe version of the package shown, if the server named one. */
  var safeVersion: String? = null
    private set

  init {
    add(header, BorderLayout.CENTER)
    header.isVisible = false
  }

  fun setPackageStatusAndUpdateSafeVersion(packageStatus: PackageStatus?) {
    safeVersion = (packageStatus as? Vulnerable)?.vulnerablePackage?.callToAction?.newVersion?.value
    renderer.render(header, packageStatus?.let { PackageHtmlRenderer.renderPackageStatusHeader(it) }.orEmpty())
    onSafeVersion?.invoke(safeVersion)
  }
}
