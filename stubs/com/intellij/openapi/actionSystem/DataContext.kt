// Stand-in for the host platform's data context: named values that actions read.
package com.intellij.openapi.actionSystem

/**
 * A typed key's lookup reads its name as id, cast unchecked.
 */
fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField val EMPTY_CONTEXT = DataContext { null }
  }
}

class DataKey<T> private constructor(val name: String) {
  fun `is`(dataId: String) = name == dataId
  fun getData(context: DataContext): T? = context.getData(this)

  companion object {
    private val keys = HashMap<String, DataKey<*>>()
    @Suppress("UNCHECKED_CAST")
    @JvmStatic @Synchronized fun <T> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}
