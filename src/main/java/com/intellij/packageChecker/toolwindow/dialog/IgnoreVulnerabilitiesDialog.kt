/*
 * Shows a modeless dialog for ignoring the vulnerabilities of one package in one module, with a
 * reason chosen or typed by the user. createCenterPanel stacks four rows from helper builders that
 * each receive this dialog. A shared boolean property shows or hides the two free-text rows. On OK
 * the dialog closes, the reason is recorded through ignoreVulnerability, and the project's
 * dependency model is refreshed.
 */
package com.intellij.packageChecker.toolwindow.dialog

import com.intellij.CommonBundle
import com.intellij.openapi.components.service
import com.intellij.openapi.observable.properties.AtomicBooleanProperty
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.util.NlsSafe
import com.intellij.packageChecker.PackageCheckerBundle
import com.intellij.packageChecker.model.impl.ProjectDependenciesModelImpl
import com.intellij.packageChecker.service.IgnoreReason
import com.intellij.packageChecker.service.ignoreVulnerability
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import org.jetbrains.security.package_.Package

import javax.swing.JComponent

class IgnoreVulnerabilitiesDialog(
    internal val project: Project,
    internal val pkg: Package,
    internal val moduleName: String,
) : DialogWrapper(project, null, false, DialogWrapper.IdeModalityType.MODELESS, true) {
    /**
     * Internal and mutable so code handed this dialog can set it; a value still blank at OK time
     * is replaced by the default reason.
     */
    internal var reasonIgnoring: String = ""

    init {
        title = PackageCheckerBundle.message("ignoreVulnerabilities.dialog.title")
        setCancelButtonText(CommonBundle.getCancelButtonText())
        setOKButtonText(PackageCheckerBundle.message("ignoreVulnerabilities.dialog.ignore"))
        // Runs after the title and button texts are set, because DialogWrapper.init() builds the
        // dialog UI and calls createCenterPanel.
        init()
    }

    override fun doOKAction() {
        // The base call closes the dialog, so recording and refreshing below happen after it is
        // gone.
        super.doOKAction()
        // Whitespace-only input counts as blank, so "  " is stored as the not-exploitable reason
        // title.
        if (reasonIgnoring.isBlank()) {
            reasonIgnoring = IgnoreReason.NOT_EXPLOITABLE.title.get()
        }
        ignoreVulnerability(
            project = project,
            pkg = pkg,
            module = moduleName,
            reason = reasonIgnoring,
        )
        project.service<ProjectDependenciesModelImpl>().refresh(project)
    }

    @NlsSafe
    override fun createCenterPanel(): JComponent = panel {
        // Passed to the reason row and used as the visibility condition of the two rows below it.
        val isOtherReason = AtomicBooleanProperty(false)
        row(init = IgnoreVulnerabilitiesDialogPackageRow(this@IgnoreVulnerabilitiesDialog)).layout(RowLayout.PARENT_GRID)
        row(init = IgnoreVulnerabilitiesDialogReasonRow(this@IgnoreVulnerabilitiesDialog, isOtherReason)).layout(RowLayout.PARENT_GRID)
        row(init = IgnoreVulnerabilitiesDialogOtherReasonLabelRow).visibleIf(isOtherReason).layout(RowLayout.PARENT_GRID)
        row(init = IgnoreVulnerabilitiesDialogOtherReasonFieldRow(this@IgnoreVulnerabilitiesDialog)).visibleIf(isOtherReason)
    }
}
