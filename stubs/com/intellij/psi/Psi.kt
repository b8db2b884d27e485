// Stand-in for the host platform's PSI: elements are ranges of a real file's text.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile

interface PsiElement {
  val project: Project
  /** Absolute range in the containing file. */
  val textRange: TextRange
  val containingFile: PsiFile?
  val parent: PsiElement?
  val children: Array<PsiElement>
  val text: String get() = containingFile?.let { textRange.substring(it.text) } ?: ""
  val textOffset: Int get() = textRange.startOffset
  val textLength: Int get() = textRange.length
  val startOffsetInParent: Int get() = textRange.startOffset - (parent?.textRange?.startOffset ?: 0)
  val isValid: Boolean get() = true
  val firstChild: PsiElement? get() = children.firstOrNull()
  val lastChild: PsiElement? get() = children.lastOrNull()

  /** Puts the text of [newElement] in place of this element in the file and returns the new element. */
  fun replace(newElement: PsiElement): PsiElement {
    val file = containingFile ?: error("no file")
    return file.replaceText(textRange, newElement.text)
  }

  fun accept(visitor: PsiElementVisitor) = visitor.visitElement(this)
}

interface PsiComment : PsiElement
interface PsiWhiteSpace : PsiElement
interface PsiNamedElement : PsiElement { val name: String? }

interface PsiFile : PsiElement {
  override val parent: PsiDirectory?
  val name: String
  val virtualFile: VirtualFile?
  override val text: String

  /** Replaces [range] of the file's text with [newText], saves the file and returns the element now at that place. */
  fun replaceText(range: TextRange, newText: String): PsiElement
  fun findElementAt(offset: Int): PsiElement?
}

open class PsiElementVisitor {
  open fun visitElement(element: PsiElement) {}
  open fun visitFile(file: PsiFile) = visitElement(file)

  companion object {
    @JvmField val EMPTY_VISITOR = PsiElementVisitor()
  }
}

abstract class PsiManager {
  abstract fun findFile(file: VirtualFile): PsiFile?
  abstract val project: Project

  companion object {
    @JvmStatic fun getInstance(project: Project): PsiManager = project.getService(PsiManager::class.java)
  }
}
