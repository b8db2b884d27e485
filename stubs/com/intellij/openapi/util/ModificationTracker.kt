// Stand-in for the host platform's modification trackers: a count that grows on each change.
package com.intellij.openapi.util

interface ModificationTracker {
  val modificationCount: Long
}

open class SimpleModificationTracker : ModificationTracker {
  @Volatile override var modificationCount: Long = 0
    protected set

  fun incModificationCount() { modificationCount++ }
}
