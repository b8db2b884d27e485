// Stand-in for the protocol platform's user-data delegate: a property stored per object (weakly held).
package com.jetbrains.rd.platform.util

import java.util.WeakHashMap
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun <T> userData(): ReadWriteProperty<Any, T?> = object : ReadWriteProperty<Any, T?> {
  private val values = WeakHashMap<Any, T?>()
  override fun getValue(thisRef: Any, property: KProperty<*>): T? = synchronized(values) { values[thisRef] }
  override fun setValue(thisRef: Any, property: KProperty<*>, value: T?) { synchronized(values) { values[thisRef] = value } }
}
