// Stand-in for the host's Gradle support: its system id, the external projects of an import and the module data of a module.
package org.jetbrains.plugins.gradle.util

import com.intellij.openapi.externalSystem.model.ProjectSystemId

object GradleConstants {
  @JvmField val SYSTEM_ID = ProjectSystemId("GRADLE")
}
