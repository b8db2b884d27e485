/*
 * Builds the pipeline of each accepted domain-socket channel: HTTP decoding and encoding,
 * aggregation into whole messages, then a root handler for the server's host application.
 */
package com.intellij.station.comms.common.netty.server

import com.intellij.station.comms.common.netty.channels.NioDomainSocketChannel
import com.intellij.station.comms.common.netty.server.handlers.RootHandler
import io.netty.channel.ChannelInitializer
import io.netty.handler.codec.http.HttpObjectAggregator
import io.netty.handler.codec.http.HttpServerCodec

class NettyServicesServerBaseChannelInitializer internal constructor(private val server: NettyServicesServerBase)
  : ChannelInitializer<NioDomainSocketChannel>() {

  override fun initChannel(ch: NioDomainSocketChannel) {
    ch.pipeline().run {
      // The codec must come before the aggregator, because the aggregator works on decoded HTTP
      // objects.
      addLast(HttpServerCodec())
      // Bodies over 10 × 1024 × 1024 = 10,485,760 bytes are rejected by the aggregator.
      addLast(HttpObjectAggregator(10 * 1024 * 1024))
      val rootHandler = RootHandler(server.hostApplication)
      addLast(rootHandler)
      // Expose the root handler as the channel's default handler
      this.channel().attr(NettyServer.DEFAULT_HANDLER).set(rootHandler)
    }
  }
}
