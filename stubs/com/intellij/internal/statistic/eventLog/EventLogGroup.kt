// Stand-in for the host platform's usage statistics: events are printed as `usage: GROUP EVENT FIELDS`, nothing is sent.
package com.intellij.internal.statistic.eventLog

import com.intellij.internal.statistic.eventLog.events.EventField
import com.intellij.internal.statistic.eventLog.events.EventId
import com.intellij.internal.statistic.eventLog.events.EventId1
import com.intellij.internal.statistic.eventLog.events.EventId2

class EventLogGroup(val id: String, val version: Int) {
  fun registerEvent(eventId: String) = EventId(this, eventId)
  fun <T> registerEvent(eventId: String, field: EventField<T>) = EventId1(this, eventId, field)
  fun <T1, T2> registerEvent(eventId: String, field1: EventField<T1>, field2: EventField<T2>) = EventId2(this, eventId, field1, field2)
}
