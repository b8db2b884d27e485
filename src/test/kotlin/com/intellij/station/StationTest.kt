/*
 * Tests station discovery in two ways. Through runHost, the station-echo command sends the named
 * messages over loopback and prints each one it decodes. Directly, it tests the
 * DiscoveryMessageMarshaller round trip and two Netty helpers, awaitSuspend and
 * SimpleChannelInboundHandlerAdapter.
 */
package com.intellij.station

import com.intellij.packageChecker.runHost
import com.intellij.station.comms.common.discovery.DiscoveryMessageMarshaller
import com.intellij.station.comms.common.discovery.Failure
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.discovery.Init
import com.intellij.station.comms.common.discovery.StationHello
import com.intellij.station.comms.common.discovery.Success
import com.intellij.station.comms.common.netty.util.SimpleChannelInboundHandlerAdapter
import com.intellij.station.comms.common.netty.util.awaitSuspend
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.util.concurrent.ImmediateEventExecutor
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class StationTest {
  private val dir = Files.createTempDirectory("station").toString()

  @Test
  fun `station-echo sends Init, IdeHello and Failure over loopback and decodes each`() {
    val lines = runHost(dir, "station-echo", "Init", "IdeHello:ide-1", "Failure:denied")
    // Only the decoded lines are compared, so any other output of the command is ignored, and they
    // must come back in the order the arguments were given.
    assertEquals(listOf("decoded: Init", "decoded: IdeHello(ideId=ide-1)", "decoded: Failure(reason=denied)"),
                 lines.filter { it.startsWith("decoded:") })
  }

  @Test
  fun `a message the other end cannot decode fails with its cause`() {
    // Raw JSON with an unknown type must make runHost throw host.CommandFailure, and its message
    // must carry the decoding exception from the receiving end.
    val error = assertThrows<host.CommandFailure> { runHost(dir, "station-echo", """{"type":"Bogus"}""") }
    assert("JsonDecodingException" in error.message!!) { error.message!! }
  }

  @Test
  fun `every discovery message round-trips through the marshaller to itself`() {
    for (message in listOf(Init, Success, IdeHello("ide"), StationHello("st"), Failure("why"))) {
      val decoded = DiscoveryMessageMarshaller.decode(DiscoveryMessageMarshaller.encode(message))
      assertEquals(message, decoded)
      // Equal values alone could hide a decode into a different class whose equals still agrees,
      // so the class is checked as well.
      assertEquals(message::class, decoded::class)
    }
  }

  @Test
  fun `awaitSuspend returns the value, null for a void future, and rethrows the failure`() = runBlocking {
    val executor = ImmediateEventExecutor.INSTANCE
    assertEquals("ok", executor.newSucceededFuture("ok").awaitSuspend())
    // A void future succeeds with null, so awaitSuspend must return null rather than throw.
    assertNull(executor.newSucceededFuture<Void>(null).awaitSuspend())
    val failure = IllegalStateException("broken")
    assertEquals("broken", assertThrows<IllegalStateException> { runBlocking { executor.newFailedFuture<String>(failure).awaitSuspend() } }.message)
  }

  @Test
  fun `the inbound adapter hands each read message to messageReceived`() {
    val received = mutableListOf<String>()
    val channel = EmbeddedChannel(object : SimpleChannelInboundHandlerAdapter<String>() {
      override fun messageReceived(context: ChannelHandlerContext, message: String) { received += message }
    })
    // EmbeddedChannel runs its pipeline on the calling thread, so both reads have reached
    // messageReceived by the time writeInbound returns.
    channel.writeInbound("a", "b")
    assertEquals(listOf("a", "b"), received)
  }
}
