// Stand-in for the host platform's external-system module properties: the build system a module was imported from,
// told by the build file in the module's folder ("Maven" for pom.xml, "GRADLE" for build.gradle(.kts)), else none.
package com.intellij.openapi.externalSystem

import com.intellij.openapi.module.Module

class ExternalSystemModulePropertyManager private constructor(private val module: Module) {
  fun getExternalSystemId(): String? {
    val dir = module.moduleFile ?: return null
    return when {
      dir.findChild("pom.xml") != null -> "Maven"
      dir.findChild("build.gradle") != null || dir.findChild("build.gradle.kts") != null -> "GRADLE"
      else -> null
    }
  }

  /** The folder of the linked build the module was imported from. */
  fun getLinkedProjectPath(): String? = module.moduleFile?.path?.takeIf { getExternalSystemId() != null }

  companion object {
    @JvmStatic fun getInstance(module: Module) = ExternalSystemModulePropertyManager(module)
  }
}
