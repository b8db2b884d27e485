// Stand-in for the host platform's simple data context builder; also the editor data key.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

object SimpleDataContext {
  class Builder {
    private val values = HashMap<String, Any?>()
    fun <T> add(key: DataKey<T>, value: T?) = apply { values[key.name] = value }
    fun build(): DataContext = HashMap(values).let { map -> DataContext { map[it] } }
  }
  @JvmStatic fun builder() = Builder()
}
