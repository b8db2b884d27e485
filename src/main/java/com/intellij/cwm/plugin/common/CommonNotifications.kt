package com.intellij.cwm.plugin.common

object CommonNotifications {
  /** The display ids of the notifications the common collaboration code shows. */
  enum class DisplayId(val value: String) {
    FOLLOW_REQUEST("cwm.follow.request"),
    FOLLOW_RETARGET("cwm.follow.retarget"),
    FOLLOWING_STOPPED("cwm.following.stopped"),
    CLOSED_TOOLBAR("cwm.closed.toolbar"),
  }
}
