// Stand-in for the collaboration backend's tool-window modes: the launcher names the windows guests cannot show.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession

object BackendToolWindowModeProvider {
  val unsupported = mutableSetOf<String>()

  class Mode(val isUnsupported: Boolean)

  @JvmStatic fun getBackendToolWindowMode(id: String, session: ClientProjectSession): Mode = Mode(id in unsupported)
}
