// Stand-in for the host's Go modules PSI (go.mod): one element per line, and for each require line a
// module spec with its path and version elements.
package com.goide.vgo.mod.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import host.TextElement
import host.TextPsiFile
import host.lineRanges

/** A require spec: `path version` (without its comment). */
class VgoModuleSpec(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent) {
  val modulePath: String get() = childList[0].text
  val moduleVersion: PsiElement? get() = childList.getOrNull(1)
}

class VgoFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  val moduleSpecs: List<VgoModuleSpec> get() = children.filterIsInstance<VgoModuleSpec>()

  /**
   * This stub reads only require lines into module specs, and every other go.mod line becomes a
   * plain element, unlike the plug-in's go.mod parser, which builds its own elements for each
   * directive.
   */
  override fun parse(): List<PsiElement> {
    var inRequireBlock = false
    return lineRanges(text).map { range ->
      val line = range.substring(text).substringBefore("//")
      val words = Regex("\\S+").findAll(line).toList()
      val spec = when {
        inRequireBlock && words.firstOrNull()?.value == ")" -> { inRequireBlock = false; null }
        inRequireBlock -> words
        words.firstOrNull()?.value == "require" && words.getOrNull(1)?.value == "(" -> { inRequireBlock = true; null }
        words.firstOrNull()?.value == "require" -> words.drop(1)
        else -> null
      }
      if (spec.isNullOrEmpty()) return@map TextElement(this, range, this)
      val at = range.startOffset
      VgoModuleSpec(this, TextRange(at + spec.first().range.first, at + spec.last().range.last + 1), this).also { element ->
        element.childList = spec.take(2).map { TextElement(this, TextRange(at + it.range.first, at + it.range.last + 1), element) }
      }
    }
  }
}
