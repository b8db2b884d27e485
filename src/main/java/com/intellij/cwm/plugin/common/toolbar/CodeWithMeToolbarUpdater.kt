/*
 * Forces an immediate refresh of all action toolbars on the UI thread, with one helper bound to an
 * rd Lifetime and one to a coroutine scope, both under the local client id. A project-level
 * service launches its subscriptions in its injected scope as soon as it is constructed.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.actionSystem.impl.ActionToolbarImpl
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.intellij.openapi.rd.util.launchOnUi
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun updateAllToolbars(serviceLifetime: Lifetime) {
  // The local client id goes into the coroutine context, so the refresh runs as the local client
  // whatever context the caller had.
  serviceLifetime.launchOnUi(ClientId.localId.asContextElement()) {
    ActionToolbarImpl.updateAllToolbarsImmediately()
  }
}

internal fun updateAllToolbars(coroutineScope: CoroutineScope) {
  coroutineScope.launch(Dispatchers.EDT + ClientId.localId.asContextElement()) {
    ActionToolbarImpl.updateAllToolbarsImmediately()
  }
}

/** Refreshes the toolbars while the project is open, whenever the session's users or the call change. */
@Service(Service.Level.PROJECT)
class CodeWithMeToolbarUpdater(project: Project, coroutineScope: CoroutineScope) : LifetimedService() {
  init {
    // Launched once, at construction, in the injected scope, so the subscriptions end when that
    // scope is cancelled.
    coroutineScope.launch(block = CodeWithMeToolbarUpdaterSubscriptions(project, this, coroutineScope))
  }
}
