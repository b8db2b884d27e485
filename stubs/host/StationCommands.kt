// Host stand-in: the `station-echo` command. Plays both ends of a Station discovery link on a loopback netty connection.
package host

import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMessageMarshaller
import com.intellij.station.comms.common.discovery.Failure
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.Init
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.discovery.Success
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.awaitSuspend
import io.netty.bootstrap.Bootstrap
import io.netty.bootstrap.ServerBootstrap
import io.netty.channel.Channel
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInitializer
import io.netty.channel.MultiThreadIoEventLoopGroup
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.LineBasedFrameDecoder
import io.netty.handler.codec.string.StringDecoder
import io.netty.handler.codec.string.StringEncoder
import io.netty.util.concurrent.Promise
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * `station-echo MESSAGE...`: each MESSAGE (`Init`, `Success`, `IdeHello:ID`, `StationHello:ID`, `Failure:REASON`, or raw JSON
 * as a peer would send it) is encoded by the marshaller, written to a loopback TCP connection, and decoded on the other end by an
 * inbound adapter; the decoded message is printed. A message the other end cannot decode fails its future: its cause is the error.
 */
fun Host.stationEcho(args: List<String>) {
  if (args.isEmpty()) throw CommandFailure("station-echo MESSAGE...")
  val group = MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory())
  val pending = AtomicReference<Promise<DiscoveryMessage>>()
  val receiver = object : SimpleChannelInboundHandlerAdapter<String>() {
    override fun messageReceived(context: ChannelHandlerContext, message: String) {
      pending.get().setSuccess(DiscoveryMessageMarshaller.decode(message))
    }

    override fun exceptionCaught(ctx: ChannelHandlerContext, cause: Throwable) {
      pending.get().tryFailure(cause)
    }
  }
  fun lines(last: ChannelHandler?) = object : ChannelInitializer<Channel>() {
    override fun initChannel(ch: Channel) {
      ch.pipeline().addLast(LineBasedFrameDecoder(1 shl 20), StringDecoder(), StringEncoder())
      if (last != null) ch.pipeline().addLast(last)
    }
  }
  try {
    runBlocking {
      withTimeout(30_000) {
        val server = ServerBootstrap().group(group).channel(NioServerSocketChannel::class.java).childHandler(lines(receiver))
          .bind("127.0.0.1", 0).apply { awaitSuspend() }.channel()
        val client = Bootstrap().group(group).channel(NioSocketChannel::class.java).handler(lines(null))
          .connect(server.localAddress()).apply { awaitSuspend() }.channel()
        for (arg in args) {
          val text = if (arg.startsWith("{")) arg else DiscoveryMessageMarshaller.encode(discoveryMessage(arg))
          println("sent: $text")
          val answer = group.next().newPromise<DiscoveryMessage>().also(pending::set)
          client.writeAndFlush(text + "\n").awaitSuspend()
          val decoded = try {
            answer.awaitSuspend()
          } catch (e: Exception) {
            throw CommandFailure(e.toString().lines().first())
          }
          println("decoded: ${decoded.toString().ifEmpty { decoded::class.simpleName.orEmpty() }}")
        }
        client.close().awaitSuspend()
        server.close().awaitSuspend()
      }
    }
  } finally {
    group.shutdownGracefully(0, 1, TimeUnit.SECONDS)
  }
}

private fun discoveryMessage(arg: String): DiscoveryMessage {
  val text = arg.substringAfter(':', "")
  return when (arg.substringBefore(':')) {
    "Init" -> Init
    "Success" -> Success
    "IdeHello" -> IdeHello(text)
    "StationHello" -> StationHello(text)
    "Failure" -> Failure(text)
    else -> throw CommandFailure("unknown discovery message $arg")
  }
}
