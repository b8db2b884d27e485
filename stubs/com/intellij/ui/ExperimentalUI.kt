// Stand-in for the host platform's new-UI switch: the new UI is on unless the system property ide.experimental.ui is false.
package com.intellij.ui

object ExperimentalUI {
  @JvmStatic fun isNewUI(): Boolean = System.getProperty("ide.experimental.ui", "true").toBoolean()
}
