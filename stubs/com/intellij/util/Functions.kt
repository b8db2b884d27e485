// Stand-in for the host platform's Java-style function interfaces.
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

fun interface Processor<T> {
  fun process(t: T): Boolean
}
