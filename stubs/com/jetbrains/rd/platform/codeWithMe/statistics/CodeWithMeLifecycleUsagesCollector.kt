// Stand-in for the collaboration platform's usage statistics of the session's life: events printed as usage lines.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.jetbrains.codeWithMe.model.RdUserModel

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    private fun log(event: String, user: RdUserModel) = println("usage: cwm.lifecycle $event user=${user.userId.clientIdValue}")
    @JvmStatic fun onCircleLeftClickStart(user: RdUserModel) = log("circle.left.click.start", user)
    @JvmStatic fun onCircleLeftClickStop(user: RdUserModel) = log("circle.left.click.stop", user)
    @JvmStatic fun onCircleRightClick(user: RdUserModel) = log("circle.right.click", user)
  }
}
