// Stand-in for the host's Python support: the requirements.txt language. The file is read from disk;
// its top-level children are one element per non-blank line (TextComment for comment lines, NameReqImpl
// for requirement lines, a plain TextElement for option/URL lines).
package com.jetbrains.python.requirements

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.packaging.PyRequirementParser
import com.jetbrains.python.requirements.psi.impl.NameReqImpl
import host.TextComment
import host.TextElement
import host.TextPsiFile
import host.lineRanges

class RequirementsFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = lineRanges(text).map { range ->
    val line = range.substring(text)
    val parts = PyRequirementParser.parseLineParts(line)
    when {
      parts != null -> NameReqImpl.build(this, range.startOffset, parts, this)
      line.trimStart().startsWith("#") -> TextComment(this, range, this)
      else -> {
        val element = TextElement(this, range, this)
        PyRequirementParser.commentStart(line)?.takeIf { it > 0 }?.let {
          element.childList = listOf(TextComment(this, TextRange(range.startOffset + it, range.endOffset), element))
        }
        element
      }
    }
  }

  /** The requirement elements of this file, in order. */
  val requirements: List<NameReqImpl> get() = children.filterIsInstance<NameReqImpl>()

  /** The requirements declared in this file, as read now. */
  fun toRequirements(): List<PyRequirement> = requirements.map { it.requirement }
}
