/*
 * When invoked, it ignores the scope it is given, encodes the response with the protocol's
 * marshaller, and sends the result as one service message tagged with the protocol name.
 */
package com.intellij.station.comms.common.discovery

import com.intellij.station.comms.common.connection.ServiceConnection
import com.intellij.station.comms.common.messages.ServiceMessage
import kotlinx.coroutines.CoroutineScope

// Sends the encoded discovery response over the connection.
internal class DiscoveryProtocolResponseSender(
  private val connection: ServiceConnection,
  private val protocol: DiscoveryProtocol,
  private val response: DiscoveryMessage,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    connection.send(ServiceMessage(protocol.protocolName, protocol.marshaller.encode(response)))
  }
}
