package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/** The Station answers the IDE's hello. */
@Serializable
data class StationHello(val stationId: String) : DiscoveryMessage
