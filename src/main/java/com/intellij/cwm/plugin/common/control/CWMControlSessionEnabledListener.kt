/*
 * Called with each value of the session flag. It shows the circles when the pane counts at least
 * one user and hides them otherwise, then sets the panel's visibility from the new value.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime

internal class CWMControlSessionEnabledListener(private val userManager: UserManager, private val control: CWMControl, private val lifetime: Lifetime, private val project: Project) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        if (CWMCirclesPane.getUserCountForUserPane(userManager) > 0)
            control.showCircle(userManager, lifetime)
        else
            control.hideCircle()
      control.updateSessionEnabled(project, value)
    }
}
