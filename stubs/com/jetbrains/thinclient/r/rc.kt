// Stand-in for an obfuscated gate of the thin client: true is the normal path (a backend text control backs the test console).
package com.jetbrains.thinclient.r

object rc {
  @JvmField val G = Gate()
  class Gate { fun r(): Boolean = true }
}
