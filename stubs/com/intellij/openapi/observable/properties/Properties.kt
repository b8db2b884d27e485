// Stand-in for the host platform's observable properties: a value whose changes are heard by listeners.
package com.intellij.openapi.observable.properties

interface ObservableProperty<T> {
  fun get(): T
  /** Calls [listener] with the new value after each change. */
  fun afterChange(listener: (T) -> Unit)
}

class AtomicBooleanProperty(initial: Boolean) : ObservableProperty<Boolean> {
  @Volatile private var value = initial
  private val listeners = java.util.concurrent.CopyOnWriteArrayList<(Boolean) -> Unit>()

  override fun get(): Boolean = value
  fun set(newValue: Boolean) {
    value = newValue
    listeners.forEach { it(newValue) }
  }
  override fun afterChange(listener: (Boolean) -> Unit) { listeners += listener }
}
