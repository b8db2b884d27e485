// Stand-in for the collaboration platform's message bundle: its texts are not here, so a key reads as itself.
package com.jetbrains.rd.platform.codeWithMe

object CodeWithMePlatformBundle {
  @JvmStatic fun message(key: String, vararg params: Any?): String = key
}
