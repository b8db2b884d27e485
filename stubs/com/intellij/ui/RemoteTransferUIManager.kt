// Stand-in for the host platform's RemoteTransferUIManager: marks components for remote UI; nothing to do locally.
package com.intellij.ui

import javax.swing.JComponent

object RemoteTransferUIManager {
  @JvmStatic fun forceDirectTransfer(component: JComponent) {}
}
