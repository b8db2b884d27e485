/*
 * Fetches the user and telephony services by suspending, then registers the change handlers on the
 * EDT. The handlers last as long as the updater's service lifetime, not the scope that invoke runs
 * in.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.telephony.TelephonyManager
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CodeWithMeToolbarUpdaterSubscriptions(
  private val project: Project,
  private val updater: CodeWithMeToolbarUpdater,
  private val coroutineScope: CoroutineScope,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    val userManager = project.serviceAsync<UserManager>()
    val telephonyManager = project.serviceAsync<TelephonyManager>()
    withContext(Dispatchers.EDT) {
      updateInner(userManager, telephonyManager)
    }
  }

  // Refreshes all toolbars whenever the session's users, lead, followers, state or call participants change.
  private fun updateInner(
    userManager: UserManager,
    telephonyManager: TelephonyManager,
  ) {
    // Refreshes are launched in the coroutineScope given at construction, not in the scope passed
    // to invoke.
    userManager.users.advise(updater.serviceLifetime) { updateAllToolbars(coroutineScope) }
    userManager.lead.advise(updater.serviceLifetime) { updateAllToolbars(coroutineScope) }
    userManager.followers.advise(updater.serviceLifetime) { updateAllToolbars(coroutineScope) }
    userManager.sessionEnabled.advise(updater.serviceLifetime) { updateAllToolbars(coroutineScope) }

    telephonyManager.userCount.advise(updater.serviceLifetime) { updateAllToolbars(coroutineScope) }
  }
}
