// Stand-in for an obfuscated host flag of the thin client: false is the normal path (collaboration actions allowed).
package com.jetbrains.thinclient.F

object Fs {
  @JvmField val m = M()
  class M { fun F(): Boolean = false }
}
