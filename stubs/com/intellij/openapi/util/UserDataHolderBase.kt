// Stand-in for the host platform's user-data holder: values kept under their typed keys.
package com.intellij.openapi.util

open class UserDataHolderBase : UserDataHolder {
  private val data = java.util.concurrent.ConcurrentHashMap<Key<*>, Any>()
  @Suppress("UNCHECKED_CAST") override fun <T> getUserData(key: Key<T>): T? = data[key] as T?
  override fun <T> putUserData(key: Key<T>, value: T?) { if (value == null) data.remove(key) else data[key] = value }
  /** Copies every value held here into [target]. */
  @Suppress("UNCHECKED_CAST") fun copyUserDataTo(target: UserDataHolder) = data.forEach { (k, v) -> target.putUserData(k as Key<Any>, v) }
}
