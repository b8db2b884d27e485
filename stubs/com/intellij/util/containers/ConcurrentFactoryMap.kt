// Stand-in for the host platform's memoising concurrent map.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.function.Function

object ConcurrentFactoryMap {
  /** A map whose [get] computes a missing value once and keeps it. */
  @JvmStatic
  fun <K : Any, V : Any> createMap(compute: Function<in K, out V>): ConcurrentMap<K, V> = object : ConcurrentHashMap<K, V>() {
    override fun get(key: K): V? = super.get(key) ?: computeIfAbsent(key) { compute.apply(it) }
  }
}
