// Stand-in for the host platform's device id: a stable id per user and purpose.
package com.intellij.internal.statistic

import java.util.UUID

object DeviceIdManager {
  interface DeviceIdToken

  @JvmStatic fun getOrGenerateId(token: DeviceIdToken, purpose: String): String =
    UUID.nameUUIDFromBytes("${System.getProperty("user.name")}/$purpose".toByteArray()).toString()
}
