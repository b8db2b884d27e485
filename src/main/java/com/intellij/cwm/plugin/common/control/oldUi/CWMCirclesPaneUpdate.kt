/*
 * Forwards a circles-pane refresh to CWMCirclesPane.update, passing on the user manager and the
 * lifetime that bounds the update.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.cwm.plugin.common.control.CWMCirclesPane
import com.intellij.cwm.plugin.common.control.CWMControl

import com.intellij.cwm.plugin.common.users.UserManager
import com.jetbrains.rd.util.lifetime.Lifetime

fun updateCircles(pane: CWMCirclesPane, userManager: UserManager, updateLifetime: Lifetime) {
    pane.update(userManager, updateLifetime)
}
