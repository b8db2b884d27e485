// Host stand-in: the plain PSI over a file's text that the language stand-ins build on.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile

/** An element over [textRange] of [containingFile]; [children] are set by the file's parser. */
open class TextElement(override val containingFile: PsiFile, override val textRange: TextRange, override val parent: PsiElement?) : PsiElement {
  override val project: Project get() = containingFile.project
  var childList: List<PsiElement> = emptyList()
  override val children: Array<PsiElement> get() = childList.toTypedArray()
  override fun toString() = "${javaClass.simpleName}($text)"
}

class TextComment(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent), PsiComment

/** A detached element holding text only, as made from text for a replace. */
class TextFragment(override val project: Project, private val fragment: String) : PsiElement {
  override val textRange = TextRange(0, fragment.length)
  override val containingFile: PsiFile? get() = null
  override val parent: PsiElement? get() = null
  override val children: Array<PsiElement> get() = emptyArray()
  override val text: String get() = fragment
}

/** A file whose text is read from disk; [parse] builds its top-level children. */
abstract class TextPsiFile(override val project: Project, override val virtualFile: VirtualFile) : PsiFile {
  override var text: String = virtualFile.readText()
    protected set
  override val name: String get() = virtualFile.name
  override val containingFile: PsiFile get() = this
  override val parent: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }
  override val textRange: TextRange get() = TextRange(0, text.length)
  private var parsed: List<PsiElement>? = null
  override val children: Array<PsiElement> get() = (parsed ?: parse().also { parsed = it }).toTypedArray()

  protected abstract fun parse(): List<PsiElement>

  override fun replaceText(range: TextRange, newText: String): PsiElement {
    text = text.substring(0, range.startOffset) + newText + text.substring(range.endOffset)
    parsed = null
    virtualFile.setBinaryContent(text.toByteArray())
    return findElementAt(range.startOffset) ?: this
  }

  /** The deepest element that starts at or covers [offset]. */
  override fun findElementAt(offset: Int): PsiElement? {
    var current: PsiElement = this
    while (true) {
      current = current.children.firstOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset } ?: return current
    }
  }

  /** 1-based line of [offset]. */
  fun lineOf(offset: Int): Int = text.substring(0, offset.coerceIn(0, text.length)).count { it == '\n' } + 1

  override fun toString() = "${javaClass.simpleName}($name)"
}

/** Any other file: one element per non-blank line. */
class PlainTextFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = lineRanges(text).map { TextElement(this, it, this) }
}

/** Ranges of the non-blank lines of [text], without their line breaks. */
fun lineRanges(text: String): List<TextRange> {
  val result = mutableListOf<TextRange>()
  var start = 0
  while (start <= text.length) {
    val end = text.indexOf('\n', start).let { if (it < 0) text.length else it }
    val line = text.substring(start, end)
    if (line.isNotBlank()) result += TextRange(start, start + line.trimEnd('\r').length)
    start = end + 1
  }
  return result
}
