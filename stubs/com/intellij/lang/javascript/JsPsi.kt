// Stand-in for the host's JavaScript support: the inspection base, the visitor of calls and a plain JS file
// whose elements are the calls of dotted names; a callee resolves through the file's require()/import bindings
// to the function of that name declared in the package's main file under node_modules.
package com.intellij.lang.javascript.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElementVisitor

abstract class JSInspection : LocalInspectionTool() {
  abstract fun createVisitor(holder: ProblemsHolder, session: LocalInspectionToolSession): PsiElementVisitor

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    createVisitor(holder, LocalInspectionToolSession(holder.file))
}
