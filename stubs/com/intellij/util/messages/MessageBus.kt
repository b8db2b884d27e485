// Stand-in for the host platform's message bus: topics deliver to their subscribers in order.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import java.lang.reflect.Proxy

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)

  companion object {
    @JvmStatic fun <L : Any> create(displayName: String, listenerClass: Class<L>) = Topic(displayName, listenerClass)
  }
}

class MessageBus {
  /**
   * Subscribers are keyed by listener class rather than by topic, unlike the platform bus, so
   * topics that share a listener class share subscribers, and nothing is passed on to child buses.
   */
  private val subscribers = HashMap<Class<*>, MutableList<Any>>()

  fun connect(): MessageBusConnection = MessageBusConnection(this)
  fun connect(parent: Disposable): MessageBusConnection = MessageBusConnection(this).also { com.intellij.openapi.util.Disposer.register(parent, it) }

  /** Subscribers are kept per listener interface, as plugin.xml names them. */
  @Synchronized fun add(listenerClass: Class<*>, handler: Any) { subscribers.getOrPut(listenerClass) { mutableListOf() }.add(handler) }
  @Synchronized internal fun remove(handler: Any) { subscribers.values.forEach { it.remove(handler) } }

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L =
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) return@newProxyInstance when (method.name) {
        "hashCode" -> System.identityHashCode(proxy); "equals" -> proxy === args?.get(0); else -> topic.displayName
      }
      val handlers = synchronized(this) { subscribers[topic.listenerClass].orEmpty().toList() }
      for (h in handlers) method.invoke(h, *(args ?: emptyArray()))
      null
    } as L
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
  private val handlers = mutableListOf<Any>()
  fun <L : Any> subscribe(topic: Topic<L>, handler: L) { handlers += handler; bus.add(topic.listenerClass, handler) }
  fun disconnect() = dispose()
  override fun dispose() { handlers.forEach(bus::remove) }
}
