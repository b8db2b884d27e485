// Stand-in for the host platform's settings of an external-system run configuration.
package com.intellij.openapi.externalSystem.model.execution

import com.intellij.openapi.util.UserDataHolderBase

class ExternalSystemTaskExecutionSettings : UserDataHolderBase() {
  var externalSystemIdString: String? = null
  var externalProjectPath: String? = null
  var taskNames: List<String> = emptyList()
}
