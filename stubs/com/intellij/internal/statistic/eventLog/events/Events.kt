// Stand-in for the host platform's usage-statistics events and fields.
package com.intellij.internal.statistic.eventLog.events

import com.intellij.internal.statistic.eventLog.EventLogGroup
import com.intellij.openapi.project.Project

open class EventField<T>(val name: String)

object EventFields {
  @JvmField val Count = EventField<Int>("count")
  @JvmField val DurationMs = EventField<Long>("duration_ms")
  /**
   * The allowedValues list is ignored here, unlike the platform, which restricts the field to
   * those values.
   */
  @JvmStatic fun String(name: String, allowedValues: List<String>) = EventField<String?>(name)
  @JvmStatic fun Class(name: String) = EventField<Class<*>?>(name)
  @JvmStatic fun Int(name: String) = EventField<Int>(name)
  @JvmStatic fun Boolean(name: String) = EventField<Boolean>(name)
}

open class BaseEventId(val group: EventLogGroup, val eventId: String) {
  protected fun record(vararg values: Any?) {
    println((listOf("usage:", group.id, eventId) + values.map { "$it" }).joinToString(" "))
  }
}

class EventId(group: EventLogGroup, eventId: String) : BaseEventId(group, eventId) {
  fun log() = record()
  fun log(project: Project?) = record()
}

class EventId1<T>(group: EventLogGroup, eventId: String, val field: EventField<T>) : BaseEventId(group, eventId) {
  fun log(value: T) = record(value)
  fun log(project: Project?, value: T) = record(value)
}

class EventId2<T1, T2>(group: EventLogGroup, eventId: String, val field1: EventField<T1>, val field2: EventField<T2>) : BaseEventId(group, eventId) {
  fun log(value1: T1, value2: T2) = record(value1, value2)
  fun log(project: Project?, value1: T1, value2: T2) = record(value1, value2)
}
