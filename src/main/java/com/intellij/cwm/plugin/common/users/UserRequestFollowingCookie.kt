package com.intellij.cwm.plugin.common.users

/** Marks the following requests this client sends itself, so that their echo is not taken for a peer's request. */
object UserRequestFollowingCookie {
  private val local = ThreadLocal.withInitial { false }

  fun isLocalChange(): Boolean = local.get()

  fun using(block: () -> Unit) {
    val previous = local.get()
    local.set(true)
    try { block() } finally { local.set(previous) }
  }
}
