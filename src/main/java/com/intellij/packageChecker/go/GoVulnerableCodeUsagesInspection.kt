package com.intellij.packageChecker.go

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.psi.PsiElementVisitor

/** Reports calls into vulnerable functions of the Go modules a module requires. */
class GoVulnerableCodeUsagesInspection : LocalInspectionTool() {
  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor {
    val module = ModuleUtilCore.findModuleForFile(holder.file) ?: return PsiElementVisitor.EMPTY_VISITOR
    return GoVulnerableCodeUsagesInspectionVisitor(module, holder)
  }
}
