package com.intellij.station.comms.common.discovery

import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic

private val module: SerializersModule = SerializersModule {
  polymorphic(DiscoveryMessage::class) {
    subclass(IdeHello::class, IdeHello.serializer())
    subclass(StationHello::class, StationHello.serializer())
    subclass(Success::class, Success.serializer())
    subclass(Failure::class, Failure.serializer())
  }
}

private val format: Json = Json { serializersModule = module }
