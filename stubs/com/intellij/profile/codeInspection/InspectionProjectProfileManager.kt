// Stand-in for the host platform's inspection profile: one instance of each registered inspection per project.
package com.intellij.profile.codeInspection

import com.intellij.codeInspection.InspectionProfileEntry
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

class InspectionProfile(private val project: Project) {
  val tools: List<InspectionProfileEntry> get() = host.Extensions.inspections(project)

  /**
   * Ignores element, which the platform uses to pick a scope-specific tool.
   */
  fun getUnwrappedTool(shortName: String, element: PsiElement?): InspectionProfileEntry? = tools.find { it.shortName == shortName }
}

class InspectionProjectProfileManager(project: Project) {
  val currentProfile = InspectionProfile(project)

  companion object {
    @JvmStatic fun getInstance(project: Project): InspectionProjectProfileManager = project.getService(InspectionProjectProfileManager::class.java)
  }
}
