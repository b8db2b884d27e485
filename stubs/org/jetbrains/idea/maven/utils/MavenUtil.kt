// Stand-in for the host's Maven support: whether a module was imported from a pom.xml.
package org.jetbrains.idea.maven.utils

import com.intellij.openapi.module.Module
import org.jetbrains.idea.maven.project.MavenProjectsManager

object MavenUtil {
  @JvmStatic fun isMavenModule(module: Module): Boolean = MavenProjectsManager.getInstance(module.project).findProject(module) != null
}
