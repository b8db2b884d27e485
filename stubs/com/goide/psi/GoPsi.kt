// Stand-in for the host's Go language PSI: a .go file whose elements are the package-qualified calls
// (`pkg.Func(`), with the file's imports (path and local name).
package com.goide.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiElementVisitor
import host.TextElement
import host.TextPsiFile

open class GoVisitor : PsiElementVisitor() {
  override fun visitElement(element: PsiElement) {
    if (element is GoCallExpr) visitCallExpr(element)
  }

  open fun visitCallExpr(o: GoCallExpr) {}
}

/** A call `qualifier.name(`; [qualifier] is the package name or a value. */
class GoCallExpr(file: GoFile, range: TextRange, val qualifier: String, val name: String) : TextElement(file, range, file)

class GoFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = Regex("(?<![\\w.])([A-Za-z_]\\w*)\\s*\\.\\s*([A-Za-z_]\\w*)\\s*\\(").findAll(text)
    .map { GoCallExpr(this, TextRange(it.range.first, it.range.last + 1), it.groupValues[1], it.groupValues[2]) }.toList()

  /** Local package name to import path: `import [alias] "path"`, single or in an import block. */
  val imports: Map<String, String>
    get() {
      val specs = Regex("import\\s*\\(([^)]*)\\)").findAll(text).flatMap { it.groupValues[1].lines() } +
        Regex("import\\s+([\\w.]*\\s*\"[^\"]+\")").findAll(text).map { it.groupValues[1] }
      return specs.mapNotNull { Regex("^\\s*([\\w.]*)\\s*\"([^\"]+)\"").find(it) }
        .associate { m -> m.groupValues[1].ifEmpty { m.groupValues[2].substringAfterLast('/') } to m.groupValues[2] }
    }
}
