// Stand-in for the host platform's graph iterator: every node reachable from the roots, each once.
package com.intellij.openapi.externalSystem.util

object IteratorUtils {
  abstract class AbstractObjectGraphIterator<T>(roots: Collection<T>) : Iterator<T> {
    private val queue = ArrayDeque(roots)
    private val seen = HashSet<T>()

    abstract fun getChildren(t: T): Collection<T>

    override fun hasNext(): Boolean {
      while (queue.isNotEmpty() && queue.first() in seen) queue.removeFirst()
      return queue.isNotEmpty()
    }

    override fun next(): T {
      if (!hasNext()) throw NoSuchElementException()
      val next = queue.removeFirst()
      seen += next
      queue.addAll(getChildren(next))
      return next
    }
  }
}
