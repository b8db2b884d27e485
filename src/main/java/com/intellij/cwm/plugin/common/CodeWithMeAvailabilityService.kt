package com.intellij.cwm.plugin.common

import com.intellij.openapi.application.ApplicationManager

/** Whether collaboration is available in this IDE: the system property `cwm.available` (default true) turns it off. */
object CodeWithMeAvailabilityService {
  @JvmStatic fun isAvailable(): Boolean = System.getProperty("cwm.available", "true").toBoolean() && ApplicationManager.getApplication() != null
}
