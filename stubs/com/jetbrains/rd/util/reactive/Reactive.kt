// Stand-in for the protocol framework's reactive values: signals, properties, lists and maps that deliver
// what is fired or set on them to their subscribers for as long as the subscriber's lifetime lives.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface ISignal<T> : ISource<T> {
  fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  override fun fire(value: T) = synchronized(this) { handlers.toList() }.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    val live: (T) -> Unit = { if (lifetime.isAlive) handler(it) } // a handler whose lifetime ended mid-fire hears no more
    synchronized(this) { handlers += live }
    lifetime.onTermination { synchronized(this) { handlers -= live } }
  }
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>

  /** Calls [handler] with the current value now and with every new one. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    if (lifetime.isAlive) handler(value)
  }

  /** Calls [handler] with a lifetime for each value; the lifetime ends when the value changes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) {
    var current: com.jetbrains.rd.util.lifetime.LifetimeDefinition? = null
    lifetime.onTermination { current?.terminate() }
    advise(lifetime) { v ->
      current?.terminate()
      current = lifetime.createNested().also { handler(it, v) }
    }
  }
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(newValue: T) { value = newValue }
}

open class Property<T>(initial: T) : IProperty<T> {
  override val change = Signal<T>()
  @Volatile private var current = initial
  override var value: T
    get() = current
    set(newValue) {
      if (newValue == current) return
      current = newValue
      change.fire(newValue)
    }
  override fun toString() = "Property($current)"
}

/** A property that may have no value yet. */
interface IOptProperty<T : Any> : ISource<T> {
  val valueOrNull: T?
  fun set(newValue: T)
}

class OptProperty<T : Any>(initial: T? = null) : IOptProperty<T> {
  private val change = Signal<T>()
  @Volatile override var valueOrNull: T? = initial
    private set

  override fun set(newValue: T) {
    if (newValue == valueOrNull) return
    valueOrNull = newValue
    change.fire(newValue)
  }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    if (lifetime.isAlive) valueOrNull?.let(handler)
  }
}

/** The member [IPropertyView.view], for callers that import it by name. */
fun <T> IPropertyView<T>.view(lifetime: Lifetime, handler: (Lifetime, T) -> Unit) = view(lifetime, handler)

/** Sets [target] to every value of this property while [lifetime] lives. */
fun <T> IPropertyView<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.value = it }

fun IPropertyView<Boolean>.whenFalse(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (!v) handler(lt) }

fun IPropertyView<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) =
  view(lifetime) { lt, v -> if (v) handler(lt) }
