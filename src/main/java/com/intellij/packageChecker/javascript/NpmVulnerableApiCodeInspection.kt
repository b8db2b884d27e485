/*
 * Reports JavaScript calls whose callee is a function declared in a file under node_modules that
 * VulnerableApiService considers vulnerable. The visitor resolves each call's method reference and
 * pre-filters named targets by simple name through the service. It then adjusts the target to its
 * declaration and builds a key from the declaring file's path and the function's qualified name.
 * The service receives that key and registers any problem on the holder itself.
 */
package com.intellij.packageChecker.javascript

import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.lang.javascript.inspections.JSInspection
import com.intellij.lang.javascript.navigation.JSDeclarationEvaluator
import com.intellij.lang.javascript.psi.JSCallExpression
import com.intellij.lang.javascript.psi.JSElementVisitor
import com.intellij.lang.javascript.psi.JSFunction
import com.intellij.lang.javascript.psi.JSReferenceExpression
import com.intellij.openapi.module.ModuleManager
import com.intellij.packageChecker.service.VulnerableApiService
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement

class NpmVulnerableApiCodeInspection : JSInspection() {


  override fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor {
    return Visitor(holder)
  }

  private class Visitor(private val holder: ProblemsHolder) : JSElementVisitor() {
    override fun visitJSCallExpression(node: JSCallExpression) {
      super.visitJSCallExpression(node)
      // Only plain reference callees are checked, so any other callee expression ends the visit.
      val methodExpression = node.methodExpression as? JSReferenceExpression ?: return
      // Only the first valid resolve result is used, and an unresolved call is skipped.
      val resolved = methodExpression
                       .multiResolve(false)
                       .filter { it.isValidResult }
                       .map { it.element }
                       .firstOrNull() ?: return

      val project = node.project
      // The service is taken from the project's first module, so a project with no modules gets no
      // checks.
      val module = ModuleManager.getInstance(project).modules.firstOrNull() ?: return
      // Targets that are not named elements skip the cheap name filter and go straight to the full
      // check.
      if (resolved is PsiNamedElement) {
        val name = resolved.name ?: return
        if (!VulnerableApiService.getInstance(module).isSuspiciousMethodName(name)) return
      }
      // TODO: multiple declarations
      val declaration = JSDeclarationEvaluator.adjustDeclaration(resolved, methodExpression)
      val function = declaration as? JSFunction ?: return
      val qualifiedName = function.qualifiedName ?: return
      val moduleFqn = retrievePath(function.containingFile) ?: return
      // For example, function merge declared in /p/node_modules/lodash/index.js gives the key
      // lodash/index.js.merge.
      val surrogateFqn = "$moduleFqn.$qualifiedName"

      VulnerableApiService.getInstance(module).registerProblemIfVulnerable(surrogateFqn, holder, node)
    }

    /**
     * Detect module names from underlining file path
     */
    private fun retrievePath(file: PsiFile): String? {
      val path = file.virtualFile?.path ?: return null
      // Files outside any node_modules folder are not package code and are skipped.
      if ("/node_modules/" !in path) return null
      // substringAfter cuts at the first occurrence, so /a/node_modules/x/node_modules/y.js yields
      // x/node_modules/y.js.
      return path.substringAfter("/node_modules/")
    }
  }
}
