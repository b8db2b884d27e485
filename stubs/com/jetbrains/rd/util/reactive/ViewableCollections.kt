// Stand-in for the protocol framework's viewable list and map: subscribers get the current items first,
// then every addition and removal; a view opens a lifetime per item that ends when the item leaves.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

enum class AddRemove { Add, Remove }

interface IViewableList<T> : List<T>, ISource<IViewableList.Event<T>> {
  /**
   * Only Add and Remove exist here; the rd framework's list events also include Update.
   */
  sealed class Event<T>(val index: Int) {
    abstract val newValueOpt: T?
    class Add<T>(index: Int, val newValue: T) : Event<T>(index) { override val newValueOpt get() = newValue }
    class Remove<T>(index: Int, val oldValue: T) : Event<T>(index) { override val newValueOpt: T? get() = null }
  }

  fun adviseAddRemove(lifetime: Lifetime, handler: (AddRemove, Int, T) -> Unit) = advise(lifetime) { e ->
    when (e) {
      is Event.Add -> handler(AddRemove.Add, e.index, e.newValue)
      is Event.Remove -> handler(AddRemove.Remove, e.index, e.oldValue)
    }
  }

  /** Calls [handler] with a lifetime for each item, ended when the item is removed. */
  fun view(lifetime: Lifetime, handler: (Lifetime, Int, T) -> Unit) {
    val lifetimes = mutableListOf<LifetimeDefinition>()
    advise(lifetime) { e ->
      when (e) {
        is Event.Add -> lifetime.createNested().also { lifetimes.add(e.index, it); handler(it, e.index, e.newValue) }
        is Event.Remove -> lifetimes.removeAt(e.index).terminate()
      }
    }
  }
}

interface IMutableViewableList<T> : IViewableList<T>, MutableList<T>

/**
 * Only add, removeAt, remove and clear fire events; set, addAll and other MutableList members
 * change the backing list silently, unlike the rd framework's ViewableList, which reports them.
 */
class ViewableList<T> private constructor(private val items: MutableList<T>) : IMutableViewableList<T>, MutableList<T> by items {
  constructor() : this(mutableListOf())
  private val changes = Signal<IViewableList.Event<T>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableList.Event<T>) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.isAlive) items.toList().forEachIndexed { i, item -> handler(IViewableList.Event.Add(i, item)) }
  }

  override fun add(element: T): Boolean { add(items.size, element); return true }
  override fun add(index: Int, element: T) { items.add(index, element); changes.fire(IViewableList.Event.Add(index, element)) }
  override fun removeAt(index: Int): T = items.removeAt(index).also { changes.fire(IViewableList.Event.Remove(index, it)) }
  override fun remove(element: T): Boolean = items.indexOf(element).let { if (it >= 0) { removeAt(it); true } else false }
  override fun clear() { while (items.isNotEmpty()) removeAt(items.size - 1) }
  override fun toString() = items.toString()
}

interface IViewableMap<K : Any, V : Any> : Map<K, V>, ISource<IViewableMap.Event<K, V>> {
  sealed class Event<K, V>(val key: K) {
    abstract val newValueOpt: V?
    class Add<K, V>(key: K, val newValue: V) : Event<K, V>(key) { override val newValueOpt get() = newValue }
    class Update<K, V>(key: K, val oldValue: V, val newValue: V) : Event<K, V>(key) { override val newValueOpt get() = newValue }
    class Remove<K, V>(key: K, val oldValue: V) : Event<K, V>(key) { override val newValueOpt: V? get() = null }
  }

  /** Calls [handler] with a lifetime for each entry, ended when the entry is removed or replaced. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    val lifetimes = HashMap<K, LifetimeDefinition>()
    advise(lifetime) { e ->
      lifetimes.remove(e.key)?.terminate()
      e.newValueOpt?.let { v -> lifetime.createNested().also { lifetimes[e.key] = it; handler(it, e.key, v) } }
    }
  }
}

/**
 * Only put and remove fire events; putAll and clear change the backing map silently, unlike the rd
 * framework's ViewableMap.
 */
class ViewableMap<K : Any, V : Any> private constructor(private val map: LinkedHashMap<K, V>) : IViewableMap<K, V>, MutableMap<K, V> by map {
  constructor() : this(LinkedHashMap())
  private val changes = Signal<IViewableMap.Event<K, V>>()

  override fun advise(lifetime: Lifetime, handler: (IViewableMap.Event<K, V>) -> Unit) {
    changes.advise(lifetime, handler)
    if (lifetime.isAlive) map.entries.toList().forEach { handler(IViewableMap.Event.Add(it.key, it.value)) }
  }

  override fun put(key: K, value: V): V? {
    val old = map.put(key, value)
    if (old != value) changes.fire(if (old == null) IViewableMap.Event.Add(key, value) else IViewableMap.Event.Update(key, old, value))
    return old
  }
  override fun remove(key: K): V? = map.remove(key)?.also { changes.fire(IViewableMap.Event.Remove(key, it)) }
  override fun toString() = map.toString()
}
