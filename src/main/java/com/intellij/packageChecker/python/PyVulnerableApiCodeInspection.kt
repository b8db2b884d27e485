/*
 * Flags Python calls whose resolved target functions the module's vulnerable-API service reports
 * as vulnerable. For each call, the visitor first asks the service whether the callee's short name
 * is suspicious. Only then does it resolve the call and pass each target's qualified name to the
 * service, which may register a problem on the callee.
 */
package com.intellij.packageChecker.python

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.packageChecker.service.VulnerableApiService
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.python.inspections.PyInspection
import com.jetbrains.python.inspections.PyInspectionVisitor
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.types.TypeEvalContext

class PyVulnerableApiCodeInspection : PyInspection() {
  override fun buildVisitor(holder: ProblemsHolder,
                            isOnTheFly: Boolean,
                            session: LocalInspectionToolSession): PsiElementVisitor {
    return Visitor(holder, PyInspectionVisitor.getContext(session))
  }

  private class Visitor(private val holder: ProblemsHolder, context: TypeEvalContext) : PyInspectionVisitor(holder, context) {
    override fun visitPyCallExpression(node: PyCallExpression) {
      // Calls outside any module are skipped, since the service is looked up per module.
      val module = ModuleUtilCore.findModuleForPsiElement(node) ?: return
      val callee = node.callee ?: return
      // The name check avoids resolving calls that cannot match, and a nameless callee is skipped.
      if (callee.name?.let { VulnerableApiService.getInstance(module).isSuspiciousMethodName(it) } != true) return
      node.multiResolveCalleeFunction(resolveContext)
        .forEach {
          // The string template turns a null qualified name into the text null.
          val qualifiedName = "${it.qualifiedName}"
          VulnerableApiService.getInstance(module).registerProblemIfVulnerable(qualifiedName, holder, callee)
        }
      return super.visitPyCallExpression(node)
    }
  }
}
