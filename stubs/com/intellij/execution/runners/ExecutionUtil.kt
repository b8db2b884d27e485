// Stand-in for the host platform's ExecutionUtil: the classic live-indicator overlay as a named icon.
package com.intellij.execution.runners

import com.intellij.icons.PlaceholderIcon
import javax.swing.Icon

object ExecutionUtil {
  @JvmStatic fun getLiveIndicator(icon: Icon): Icon = PlaceholderIcon("$icon+live")
}
