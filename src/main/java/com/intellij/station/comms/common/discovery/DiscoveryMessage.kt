package com.intellij.station.comms.common.discovery

/** A message of the IDE ↔ Station discovery handshake, sent as polymorphic JSON through [DiscoveryMessageMarshaller]. */
interface DiscoveryMessage
