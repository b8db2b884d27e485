// Stand-in for the host platform's threading assertions and markers.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
  @JvmStatic fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "not on the event dispatch thread" }
  @JvmStatic fun assertBackgroundThread() = check(!SwingUtilities.isEventDispatchThread()) { "on the event dispatch thread" }
}
