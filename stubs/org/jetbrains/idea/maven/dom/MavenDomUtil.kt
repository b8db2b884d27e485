// Stand-in for the host's Maven support: which files are Maven project files and which module holds them.
package org.jetbrains.idea.maven.dom

import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile
import org.jetbrains.idea.maven.utils.MavenUtil

object MavenDomUtil {
  @JvmStatic fun isProjectFile(file: PsiFile): Boolean = file is XmlFile && file.name == "pom.xml"

  @JvmStatic fun findContainingMavenizedModule(file: PsiFile): Module? =
    ModuleUtilCore.findModuleForFile(file)?.takeIf { MavenUtil.isMavenModule(it) }
}
