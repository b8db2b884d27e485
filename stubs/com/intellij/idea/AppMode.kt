// Stand-in for the host platform's application mode: the launcher plays a remote-development host when -Dhost.remoteDev=true.
package com.intellij.idea

object AppMode {
  @JvmStatic fun isRemoteDevHost(): Boolean = System.getProperty("host.remoteDev") == "true"
}
