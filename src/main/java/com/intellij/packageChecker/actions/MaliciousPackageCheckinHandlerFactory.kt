/*
 * Plugs the malicious-package check into commits. Each handler it creates gets only the panel's
 * project; the commit context is not used.
 */
package com.intellij.packageChecker.actions

import com.intellij.openapi.vcs.checkin.CheckinHandler
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory
import com.intellij.openapi.vcs.checkin.CheckinProjectPanel
import com.intellij.openapi.vcs.checkin.CommitContext

/** Gives each commit the check for malicious packages. */
internal class MaliciousPackageCheckinHandlerFactory : CheckinHandlerFactory() {
  override fun createHandler(panel: CheckinProjectPanel, commitContext: CommitContext): CheckinHandler =
    MaliciousPackageCheckinHandler(panel.project)
}
