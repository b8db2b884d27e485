// Stand-in for the host platform's client ids: who (the local owner or a guest) the current code runs for.
package com.intellij.codeWithMe

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    private val currentId = ThreadLocal<ClientId?>()

    @JvmStatic val localId = ClientId("Host")
    @JvmStatic val current: ClientId get() = currentId.get() ?: localId
    @JvmStatic val currentOrNull: ClientId? get() = currentId.get() ?: localId
    @JvmStatic val isCurrentlyUnderLocalId: Boolean get() = current == localId
    @JvmStatic fun isLocal(clientId: ClientId?): Boolean = clientId == null || clientId == localId

    /** Runs [block] on behalf of [clientId]. */
    @JvmStatic fun <T> withClientId(clientId: ClientId?, block: () -> T): T {
      val previous = currentId.get()
      currentId.set(clientId)
      try { return block() } finally { currentId.set(previous) }
    }

    internal fun swap(clientId: ClientId?): ClientId? = currentId.get().also { currentId.set(clientId) }
  }
}

/** A coroutine context element that runs the coroutine on behalf of this client. */
fun ClientId.asContextElement(): CoroutineContext.Element = ClientIdElement(this)

private class ClientIdElement(private val clientId: ClientId) : ThreadContextElement<ClientId?> {
  companion object Key : CoroutineContext.Key<ClientIdElement>
  override val key: CoroutineContext.Key<*> get() = Key
  override fun updateThreadContext(context: CoroutineContext): ClientId? = ClientId.swap(clientId)
  override fun restoreThreadContext(context: CoroutineContext, oldState: ClientId?) { ClientId.swap(oldState) }
}
