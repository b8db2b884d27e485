// Stand-in for the host platform's registry: named values set at run time.
package com.intellij.openapi.util.registry

class RegistryValue(val key: String) {
  @Volatile private var value = false
  fun asBoolean() = value
  fun setValue(value: Boolean) { this.value = value }
}

object Registry {
  private val values = java.util.concurrent.ConcurrentHashMap<String, RegistryValue>()
  @JvmStatic fun get(key: String): RegistryValue = values.computeIfAbsent(key, ::RegistryValue)
  @JvmStatic fun `is`(key: String): Boolean = get(key).asBoolean()
}
