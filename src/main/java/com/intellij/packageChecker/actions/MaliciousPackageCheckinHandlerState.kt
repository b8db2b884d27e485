package com.intellij.packageChecker.actions

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Whether the commit check for malicious packages is on in this project. */
@Service(Service.Level.PROJECT)
class MaliciousPackageCheckinHandlerState {
  var packageCheck: Boolean = true

  companion object {
    fun getInstance(project: Project): MaliciousPackageCheckinHandlerState = project.service()
  }
}
