// Stand-in for the host's Python support: the PSI of a requirements.txt line. A NameReqImpl is a whole
// requirement line; its children are the name, the version specifier and a trailing comment. Each clause
// (VersionOneImpl) holds the comparison operator and the version statement, e.g. "2.19.0" in
// "requests==2.19.0"; replacing the version statement rewrites the file on disk.
package com.jetbrains.python.requirements.psi.impl

import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.jetbrains.python.packaging.PyRequirement
import com.jetbrains.python.packaging.RequirementLineParts
import host.TextComment
import host.TextElement

class NameReqImpl(file: PsiFile, range: TextRange, parent: PsiElement?, private val parts: RequirementLineParts) :
  TextElement(file, range, parent), PsiNamedElement {
  /** The project name as written. */
  override val name: String get() = parts.name
  lateinit var simpleName: SimpleNameImpl
    private set
  /** The version clauses, null when the requirement has none. */
  var versionspec: VersionspecImpl? = null
    private set
  /** The requirement this line declares. */
  val requirement: PyRequirement get() = parts.toRequirement()

  companion object {
    /** The element of a requirement line that starts at [lineStart] of [file]. */
    fun build(file: PsiFile, lineStart: Int, parts: RequirementLineParts, parent: PsiElement?): NameReqImpl {
      fun r(start: Int, end: Int) = TextRange(lineStart + start, lineStart + end)
      val req = NameReqImpl(file, r(parts.literalStart, parts.line.length), parent, parts)
      val children = mutableListOf<PsiElement>()
      req.simpleName = SimpleNameImpl(file, r(parts.nameStart, parts.nameEnd), req).also { children += it }
      val specsStart = parts.specsStart
      val specsEnd = parts.specsEnd
      if (specsStart != null && specsEnd != null) {
        val spec = VersionspecImpl(file, r(specsStart, specsEnd), req)
        spec.versionOneList = parts.clauses.map { c ->
          VersionOneImpl(file, r(c.start, c.end), spec).apply {
            versionCmp = VersionCmpImpl(file, r(c.opStart, c.opEnd), this)
            versionStmt = VersionStmtImpl(file, r(c.versionStart, c.versionEnd), this)
            childList = listOf(versionCmp, versionStmt)
          }
        }
        spec.childList = spec.versionOneList
        req.versionspec = spec
        children += spec
      }
      parts.commentStart?.let { children += TextComment(file, r(it, parts.line.length), req) }
      req.childList = children
      return req
    }
  }
}

class SimpleNameImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent)

/** All version clauses of a requirement, e.g. ">=2.0, <3" . */
class VersionspecImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent) {
  var versionOneList: List<VersionOneImpl> = emptyList()
    internal set
}

/** One clause: operator and version. */
class VersionOneImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent) {
  lateinit var versionCmp: VersionCmpImpl
    internal set
  lateinit var versionStmt: VersionStmtImpl
    internal set
}

class VersionCmpImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent)

/** The version text of a clause. */
class VersionStmtImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent)
