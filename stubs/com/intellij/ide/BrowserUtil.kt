// Stand-in for the host platform's BrowserUtil: instead of opening a browser it prints the address.
package com.intellij.ide

object BrowserUtil {
  @JvmStatic fun browse(url: String) = println("browse: $url")
}
