// Stand-in for the thin client's mode: a guest client, not the controller.
package com.jetbrains.thinclient.mode

class ThinClientMode(private val controller: Boolean) {
  fun isController() = controller
  companion object { @JvmField val CURRENT = ThinClientMode(false) }
}
