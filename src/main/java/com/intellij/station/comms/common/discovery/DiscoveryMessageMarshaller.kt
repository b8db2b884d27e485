/*
 * Encodes and decodes discovery messages as JSON through one shared Json instance whose module
 * registers five subclasses under the DiscoveryMessage base, so decode returns the concrete
 * subtype named in the text.
 */
package com.intellij.station.comms.common.discovery

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

private val module: SerializersModule = SerializersModule {
  // A subtype left out of this block cannot be encoded or decoded through the base type.
  polymorphic(DiscoveryMessage::class) {
    subclass(Init::class, Init.serializer())
    subclass(IdeHello::class, IdeHello.serializer())
    subclass(StationHello::class, StationHello.serializer())
    subclass(Success::class, Success.serializer())
    subclass(Failure::class, Failure.serializer())
  }
}

private val format: Json = Json { serializersModule = module }

/** Turns discovery messages into polymorphic JSON and back. */
object DiscoveryMessageMarshaller {
  /**
   * The explicit base type argument selects the polymorphic serializer, which writes the class
   * discriminator.
   */
  fun encode(message: DiscoveryMessage): String = format.encodeToString<DiscoveryMessage>(message)

  fun decode(text: String): DiscoveryMessage = format.decodeFromString<DiscoveryMessage>(text)
}
