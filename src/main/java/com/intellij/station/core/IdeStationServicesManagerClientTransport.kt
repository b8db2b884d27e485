/*
 * Adapts a RestConnector to the Transport interface, passing each request's bytes through
 * unchanged.
 */
package com.intellij.station.core

import com.intellij.station.comms.common.netty.client.RestConnector
import com.intellij.station.comms.common.services.Transport

class IdeStationServicesManagerClientTransport internal constructor(private val connector: RestConnector) : Transport {
  override suspend fun send(data: ByteArray): ByteArray {
    // Any exception from the connector reaches the caller, since nothing here catches it.
    return connector.send(data)
  }
}
