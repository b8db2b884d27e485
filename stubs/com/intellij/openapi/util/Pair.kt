// Stand-in for the host platform's pair.
package com.intellij.openapi.util

open class Pair<A, B>(@JvmField val first: A, @JvmField val second: B) {
  companion object { @JvmStatic fun <A, B> create(first: A, second: B) = Pair(first, second) }
}
