/*
 * Supplies a single shared Netty connector provider whose REST traffic goes through a client
 * handler built from this IDE host's identifier.
 */
package com.intellij.station.core.connection

import com.intellij.station.comms.common.netty.client.NettyConnectorProvider
import com.intellij.station.comms.common.netty.rest.IdeRestClientHandler
import com.intellij.station.comms.common.netty.rest.RestClientHandler
import com.intellij.station.core.IdeServicesHostApplication

object IdeConnectorProvider : NettyConnectorProvider() {
    override fun getRestHandler(): RestClientHandler {
        // Builds a new handler on every call, reading ideId at that moment.
        return IdeRestClientHandler(IdeServicesHostApplication.ideId)
    }
}
