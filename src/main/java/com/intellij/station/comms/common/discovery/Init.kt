/*
 * Fieldless singleton discovery message registered for polymorphic JSON; any Init instance
 * compares equal and shares one fixed hash.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

@Serializable
object Init : DiscoveryMessage {
  override fun toString(): String {
    return ""
  }

  override fun hashCode(): Int {
    return 1660943974
  }

  override fun equals(other: Any?): Boolean {
    return this === other || other is Init
  }
}
