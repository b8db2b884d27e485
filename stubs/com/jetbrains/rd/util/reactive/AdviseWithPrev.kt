// Stand-in for the protocol framework's previous-value subscription: the handler gets the former value (none at first).
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

class Maybe<out T>(private val value: T?) { val asNullable: T? get() = value }

fun <T> IPropertyView<T>.adviseWithPrev(lifetime: Lifetime, handler: (Maybe<T>, T) -> Unit) {
  var prev = Maybe<T>(null)
  advise(lifetime) { v -> handler(prev, v); prev = Maybe(v) }
}
