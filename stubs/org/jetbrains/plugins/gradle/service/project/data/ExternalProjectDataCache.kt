// Stand-in for the host's Gradle support: the data key of the external projects in an import's data tree.
package org.jetbrains.plugins.gradle.service.project.data

import com.intellij.openapi.externalSystem.model.Key
import org.jetbrains.plugins.gradle.model.ExternalProject

object ExternalProjectDataCache {
  @JvmField val KEY = Key<ExternalProject>("EXTERNAL_PROJECT")
}
