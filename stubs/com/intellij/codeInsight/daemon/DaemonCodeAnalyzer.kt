// Stand-in for the host platform's highlighting daemon: inspections run on demand, so restart only counts.
package com.intellij.codeInsight.daemon

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DaemonCodeAnalyzer {
  var restarts = 0
    private set

  fun restart() { restarts++ }
  fun restart(file: PsiFile) { restarts++ }

  companion object {
    @JvmStatic fun getInstance(project: Project): DaemonCodeAnalyzer = project.getService(DaemonCodeAnalyzer::class.java)
  }
}
