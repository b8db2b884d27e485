// Stand-in for the host platform's content hash storage version.
package com.intellij.util.hash

object ContentHashEnumerator {
  @JvmStatic fun getVersion(): Int = 1
}
