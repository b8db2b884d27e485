/*
 * These build the rows of the ignore-vulnerabilities dialog, each as a function applied to a Row.
 * The reason combo and the text field both write the dialog's reasonIgnoring, and the combo also
 * sets isOtherReason.
 */
package com.intellij.packageChecker.toolwindow.dialog

import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.service.IgnoreReason
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.whenItemSelected

/** The package and the module it is ignored in. */
internal class IgnoreVulnerabilitiesDialogPackageRow(private val dialog: IgnoreVulnerabilitiesDialog) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label(PackageCheckerBundle.message("ignoreVulnerabilities.dialog.package", dialog.pkg.humanReadableCoordinates, dialog.moduleName))
  }
}

/**
 * The reason selector: a chosen reason's title becomes the dialog's reason; choosing OTHER shows the rows
 * where the user types one.
 */
internal class IgnoreVulnerabilitiesDialogReasonRow(
  private val dialog: IgnoreVulnerabilitiesDialog,
  private val isOtherReason: AtomicBooleanProperty,
) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // The OTHER title is resolved once and then compared as a string with the selected item.
    val other = IgnoreReason.OTHER.title.get()
    row.label(PackageCheckerBundle.message("ignoreVulnerabilities.dialog.reason"))
    // The items are the reason titles in enum order. A blank reason shows no selection. Choosing
    // OTHER never writes its title, so the typed text stays the reason. A typed text that matches
    // no title is later counted as OTHER.
    row.comboBox(IgnoreReason.entries.map { it.title.get() })
      .bindItem({ dialog.reasonIgnoring.ifBlank { null } }, { if (it != other) dialog.reasonIgnoring = it.orEmpty() })
      .whenItemSelected { isOtherReason.set(it == other) }
  }
}

internal object IgnoreVulnerabilitiesDialogOtherReasonLabelRow : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label(PackageCheckerBundle.message("ignoreVulnerabilities.dialog.otherReason"))
  }
}

/** The typed reason. */
internal class IgnoreVulnerabilitiesDialogOtherReasonFieldRow(private val dialog: IgnoreVulnerabilitiesDialog) : (Row) -> Unit {
  override fun invoke(row: Row) {
    // The field writes the same reasonIgnoring that the combo writes.
    row.textField().bindText(dialog::reasonIgnoring)
  }
}
