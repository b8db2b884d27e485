// Stand-in for the host platform's power-save mode switch and its topic.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationManager
import com.intellij.util.messages.Topic

object PowerSaveMode {
  fun interface Listener { fun powerSaveStateChanged() }

  @JvmField val TOPIC = Topic("power save mode", Listener::class.java)

  @Volatile private var enabled = false

  @JvmStatic fun isEnabled(): Boolean = enabled

  @JvmStatic fun setEnabled(value: Boolean) {
    enabled = value
    ApplicationManager.getApplication().messageBus.syncPublisher(TOPIC).powerSaveStateChanged()
  }
}
