// Stand-in for the host platform's CommonBundle: the texts of common buttons.
package com.intellij

object CommonBundle {
  @JvmStatic fun getCancelButtonText(): String = "Cancel"
}
