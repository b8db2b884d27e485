// Stand-in for the host's Python inspections: the base tool and the visitor that dispatches Python calls,
// with a plain resolution of a call's callee to a qualified name through the file's imports.
package com.jetbrains.python.inspections

import com.intellij.codeInspection.LocalInspectionTool
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.jetbrains.python.psi.PyCallExpression
import com.jetbrains.python.psi.PyCallable
import com.jetbrains.python.psi.types.TypeEvalContext

abstract class PyInspection : LocalInspectionTool() {
  open fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean, session: LocalInspectionToolSession): PsiElementVisitor =
    super.buildVisitor(holder, isOnTheFly)

  override fun buildVisitor(holder: ProblemsHolder, isOnTheFly: Boolean): PsiElementVisitor =
    buildVisitor(holder, isOnTheFly, LocalInspectionToolSession(holder.file))
}

open class PyInspectionVisitor(holder: ProblemsHolder?, protected val resolveContext: TypeEvalContext) : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (element is PyCallExpression) visitPyCallExpression(element)
  }

  open fun visitPyCallExpression(node: PyCallExpression) {}

  /** The function the callee names through the file's imports (`import x [as y]`, `from x import y [as z]`), if any. */
  protected fun PyCallExpression.multiResolveCalleeFunction(context: TypeEvalContext): List<PyCallable> {
    val parts = callee?.text?.filterNot(Char::isWhitespace)?.split('.') ?: return emptyList()
    val text = containingFile?.text ?: return emptyList()
    val bound = HashMap<String, String>()
    for (m in Regex("(?m)^[ \\t]*import[ \\t]+([^\\n#]+)").findAll(text)) for (item in m.groupValues[1].split(',')) {
      val words = item.trim().split(Regex("\\s+"))
      if (words.size == 3 && words[1] == "as") bound[words[2]] = words[0] else bound[words[0].substringBefore('.')] = words[0].substringBefore('.')
    }
    for (m in Regex("(?m)^[ \\t]*from[ \\t]+([\\w.]+)[ \\t]+import[ \\t]+\\(?([^)\\n#]+)").findAll(text)) for (item in m.groupValues[2].split(',')) {
      val words = item.trim().split(Regex("\\s+"))
      bound[if (words.size == 3 && words[1] == "as") words[2] else words[0]] = "${m.groupValues[1]}.${words[0]}"
    }
    val head = bound[parts.first()] ?: return emptyList()
    return listOf(PyCallable((listOf(head) + parts.drop(1)).joinToString(".")))
  }

  companion object {
    @JvmStatic fun getContext(session: LocalInspectionToolSession): TypeEvalContext = TypeEvalContext(session.file)
  }
}
