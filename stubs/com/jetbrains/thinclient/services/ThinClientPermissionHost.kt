// Stand-in for the thin client's permissions: run access as the host grants it (`-Dthinclient.runAccess=false` takes it away).
package com.jetbrains.thinclient.services

class ThinClientPermissionHost {
  fun hasRunAccess() = System.getProperty("thinclient.runAccess") != "false"
  companion object { private val instance = ThinClientPermissionHost(); @JvmStatic fun getInstance() = instance }
}
