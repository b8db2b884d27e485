/*
 * Inspects Go call expressions by building a fully qualified name for each resolved function or
 * method call. It then passes that name to the module's VulnerableApiService, which may register a
 * problem on the call in the holder.
 */
package com.intellij.packageChecker.go

import com.goide.inspections.core.GoCallableDescriptor
import com.goide.inspections.core.GoFunctionDescriptor
import com.goide.inspections.core.GoMethodDescriptor
import com.goide.psi.GoCallExpr
import com.goide.psi.GoVisitor
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.openapi.module.Module
import com.intellij.packageChecker.service.VulnerableApiService

class GoVulnerableCodeUsagesInspectionVisitor internal constructor(private val module: Module, private val holder: ProblemsHolder) : GoVisitor() {
  override fun visitCallExpr(o: GoCallExpr) {
    super.visitCallExpr(o)
    val callableDescriptor = GoCallableDescriptor.of(o, false)
    // A function call gives importPath.name, and a method call adds its receiver in between. Any
    // other descriptor, including null, returns without reporting anything.
    val fqn = when(callableDescriptor) {
      is GoFunctionDescriptor -> "${callableDescriptor.importPath}.${callableDescriptor.name}"
      is GoMethodDescriptor -> "${callableDescriptor.importPath}.${callableDescriptor.receiver}.${callableDescriptor.name}"
      else -> return
    }
    VulnerableApiService.getInstance(module).registerProblemIfVulnerable(fqn, holder, o)
  }
}
