/*
 * Reacts to debug processes appearing in a host's process map while following: for each added or
 * updated entry, it attaches a FollowSessionListener to that process's debugger session.
 */
package com.intellij.cwm.plugin.following

import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.xdebugger.XDebugProcess
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rdserver.debugger.BackendDebuggerHost

internal class BackendFollowMeDebuggerHostProcessListener(
  private val followingLifetime: Lifetime,
  private val host: BackendDebuggerHost
) : (IViewableMap.Event<XDebugProcess, BackendDebuggerHost.Companion.DebugProcessInfo>) -> Unit {
  override fun invoke(event: IViewableMap.Event<XDebugProcess, BackendDebuggerHost.Companion.DebugProcessInfo>) {
    if (!ClientFollowMeManager.u()) return

    val process = event.key
    // Entries with no new value, as on removal, are ignored.
    val processInfo = event.newValueOpt ?: return

    // The listener lives only while both the following and the debug process are alive
    val lifetime = followingLifetime.intersect(processInfo.processLifetime)
    // The nested disposable removes the session listener when that intersected lifetime ends.
    process.session.addSessionListener(FollowSessionListener(process, host, processInfo), lifetime.createNestedDisposable())
  }
}
