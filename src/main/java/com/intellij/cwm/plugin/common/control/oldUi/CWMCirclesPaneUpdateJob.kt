/*
 * Wraps one call to circlesPane.update as a suspend function value that a coroutine launcher can
 * run. The coroutine scope it receives is not used.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.CWMCirclesPane
import com.intellij.cwm.plugin.common.control.CWMControl

import com.intellij.cwm.plugin.common.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope

internal class CWMCirclesPaneUpdateJob(
  private val circlesPane: CWMCirclesPane,
  private val userManager: UserManager,
  private val lifetime: Lifetime,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    circlesPane.update(userManager, lifetime)
  }
}
