// Stand-in for the host's JavaScript PSI: calls of (dotted) names in .js files, resolved through the
// file's require()/import bindings into node_modules.
package com.intellij.lang.javascript.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiNamedElement
import host.TextElement
import host.TextPsiFile

/**
 * Stands in for parsed JavaScript PSI and its resolver with regex matches over a file's text. Here
 * the only elements are calls, and visitElement passes on nothing but JSCallExpression.
 */
open class JSElementVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (element is JSCallExpression) visitJSCallExpression(element)
  }

  open fun visitJSCallExpression(node: JSCallExpression) {}
}

class JSResolveResult(val element: PsiElement?) {
  val isValidResult: Boolean get() = element != null
}

class JSFunction(file: PsiFile, range: TextRange, override val name: String) : TextElement(file, range, file), PsiNamedElement {
  val qualifiedName: String? get() = name
}

class JSCallExpression(file: PsiFile, range: TextRange) : TextElement(file, range, file) {
  val methodExpression: PsiElement? get() = children.firstOrNull()
}

class JSReferenceExpression(file: JSFile, range: TextRange, parent: PsiElement) : TextElement(file, range, parent) {
  /** The function declared under the called name in the main file of the package the name is bound to. */
  fun multiResolve(incompleteCode: Boolean): Array<JSResolveResult> {
    val file = containingFile as JSFile
    val parts = text.split('.').map(String::trim)
    val (module, member) = file.bindings()[parts.first()] ?: return emptyArray()
    val name = member ?: parts.getOrNull(1) ?: return emptyArray()
    val main = file.packageMain(module) ?: return emptyArray()
    val target = PsiManager.getInstance(project).findFile(main) as? JSFile ?: return emptyArray()
    // The target is found by a regex over the main file's text, and incompleteCode is ignored,
    // unlike the platform, which resolves on parsed PSI.
    val m = Regex("function\\s+$name\\b|\\b$name\\s*[:=]\\s*(async\\s+)?(function\\b|\\()").find(target.text) ?: return emptyArray()
    return arrayOf(JSResolveResult(JSFunction(target, TextRange(m.range.first, m.range.last + 1), name)))
  }
}

class JSFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = Regex("(?<![\\w.$])([A-Za-z_$][\\w$]*(?:\\s*\\.\\s*[A-Za-z_$][\\w$]*)*)\\s*\\(").findAll(text)
    .filter { it.groupValues[1] !in setOf("function", "require", "if", "for", "while", "switch", "catch", "return") }
    .map { m ->
      val name = m.groups[1]!!.range
      JSCallExpression(this, TextRange(name.first, m.range.last + 1)).also {
        it.childList = listOf(JSReferenceExpression(this, TextRange(name.first, name.last + 1), it))
      }
    }.toList()

  /** Local name to (module, imported member or null for the module itself). */
  fun bindings(): Map<String, Pair<String, String?>> {
    val result = HashMap<String, Pair<String, String?>>()
    val from = "(?:=\\s*require\\s*\\(\\s*|from\\s+)['\"]([^'\"]+)['\"]"
    for (m in Regex("(?:const|let|var|import)\\s+(?:\\*\\s+as\\s+)?([\\w$]+)\\s*$from").findAll(text)) result[m.groupValues[1]] = m.groupValues[2] to null
    for (m in Regex("(?:const|let|var|import)\\s*\\{([^}]*)}\\s*$from").findAll(text)) for (item in m.groupValues[1].split(',')) {
      val words = item.split(':', ' ').map(String::trim).filter { it.isNotEmpty() && it != "as" }
      if (words.isNotEmpty()) result[words.last()] = m.groupValues[2] to words.first()
    }
    return result
  }

  /** The main file of [module] in the nearest node_modules above this file. */
  fun packageMain(module: String): VirtualFile? {
    var dir = virtualFile.parent
    while (dir != null) {
      dir.findChild("node_modules")?.findChild(module)?.let { pkg ->
        val main = pkg.findChild("package.json")?.let { Regex("\"main\"\\s*:\\s*\"([^\"]+)\"").find(it.readText())?.groupValues?.get(1) } ?: "index.js"
        return pkg.findFileByRelativePath(main.removePrefix("./")) ?: pkg.findFileByRelativePath("$main.js")
      }
      dir = dir.parent
    }
    return null
  }
}
