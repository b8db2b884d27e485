// Stand-in for the host platform's analysis scope: the whole project.
package com.intellij.analysis

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project

class AnalysisScope(val project: Project) {
  fun containsModule(module: Module): Boolean = module.project == project
}
