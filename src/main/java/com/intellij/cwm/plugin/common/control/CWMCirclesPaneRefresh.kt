/*
 * A Boolean callback that ignores its argument and launches circlesPane.update on the UI under lt,
 * so its runs are tied to that lifetime.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.util.lifetime.Lifetime

internal class CWMCirclesPaneRefresh(private val lt: Lifetime, private val circlesPane: CWMCirclesPane, private val userManager: UserManager, private val lifetime: Lifetime) : (Boolean) -> Unit {
  override fun invoke(it: Boolean) {
    lt.launchOnUi {
      circlesPane.update(userManager, lifetime)
    }
  }
}
