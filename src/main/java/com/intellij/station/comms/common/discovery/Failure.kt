package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/** The handshake failed, for [reason]. */
@Serializable
data class Failure(val reason: String) : DiscoveryMessage
