package com.intellij.platform.execution.frontend.split

import com.intellij.execution.ExecutionActionSuppressor
import com.intellij.openapi.project.Project
import com.jetbrains.thinclient.services.ThinClientPermissionHost

/**
 * Suppresses execution actions when the client has no run access.
 */
internal class ThinClientExecutionActionSuppressor : ExecutionActionSuppressor {
  /**
   * Returns true, hiding run actions, whenever the permission host reports no run access.
   */
  override fun isSuppressed(project: Project): Boolean = !ThinClientPermissionHost.getInstance().hasRunAccess()
}
