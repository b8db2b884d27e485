// Stand-in for the protocol framework's subscription that ends when its handler returns true.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

fun <T> ISource<T>.adviseUntil(lifetime: Lifetime, handler: (T) -> Boolean) {
  val nested = lifetime.createNested()
  advise(nested) { if (nested.isAlive && handler(it)) nested.terminate() }
}
