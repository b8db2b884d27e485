package com.intellij.cwm.plugin.common.control

class Circle {
  /** How a user's circle is drawn: plain, followed, or followed with full sync. */
  enum class CircleState { NORMAL, FOLLOWED, FULL_SYNC }
}
