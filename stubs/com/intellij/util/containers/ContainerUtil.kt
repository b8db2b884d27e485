// Stand-in for the host platform's collection helpers.
package com.intellij.util.containers

import java.util.concurrent.ConcurrentMap

object ContainerUtil {
  /** A concurrent map whose keys are held weakly and compared by identity. */
  @JvmStatic fun <K : Any, V : Any> createConcurrentWeakMap(): ConcurrentMap<K, V> = com.google.common.collect.MapMaker().weakKeys().makeMap()
}
