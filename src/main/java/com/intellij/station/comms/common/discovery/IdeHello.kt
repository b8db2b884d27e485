package com.intellij.station.comms.common.discovery

import kotlinx.serialization.Serializable

/** The IDE introduces itself to the Station. */
@Serializable
data class IdeHello(val ideId: String) : DiscoveryMessage
