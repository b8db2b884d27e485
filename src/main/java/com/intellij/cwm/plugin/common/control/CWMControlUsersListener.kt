/*
 * Called on each change to the user list, whose content it ignores. It shows or hides the circles
 * by the pane's user count, then sets the panel's visibility from the current session flag,
 * because this event carries no session value.
 */
package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableList

internal class CWMControlUsersListener(private val userManager: UserManager, private val control: CWMControl, private val lifetime: Lifetime, private val project: Project) :
    (IViewableList.Event<RdUserModel>) -> Unit {

    override fun invoke(event: IViewableList.Event<RdUserModel>) {
        if (CWMCirclesPane.getUserCountForUserPane(userManager) > 0)
            control.showCircle(userManager, lifetime)
        else
            control.hideCircle()
      control.updateSessionEnabled(project, userManager.sessionEnabled.value)
    }
}
