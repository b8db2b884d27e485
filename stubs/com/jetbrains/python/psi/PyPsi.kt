// Stand-in for the host's Python support: the Python PSI that the code calls, over a plain reader of
// real .py files (enough for setup.py): top-level statements, calls with their callee and arguments,
// keyword arguments, list/tuple literals, string literals, names. Anything else is an opaque element.
package com.jetbrains.python.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement
import com.intellij.openapi.vfs.VirtualFile
import host.TextComment
import host.TextElement
import host.TextPsiFile

interface PyElement : PsiElement

interface PyExpression : PyElement, PsiNamedElement {
  override val name: String? get() = null
}

interface PyStatement : PyElement

/** A name or dotted name, e.g. `setup` or `setuptools.setup`; [name] is its last part. */
interface PyReferenceExpression : PyExpression {
  val referencedName: String? get() = name
}

interface PyStringLiteralExpression : PyExpression {
  /** The value of the literal(s), without prefixes and quotes, simple escapes resolved. */
  val stringValue: String
}

/** A list `[...]` or tuple `(...)`; [elements] are its items. */
interface PySequenceExpression : PyExpression {
  val elements: Array<PyExpression>
}

interface PyListLiteralExpression : PySequenceExpression
interface PyTupleExpression : PySequenceExpression

interface PyKeywordArgument : PyExpression {
  val keyword: String?
  val valueExpression: PyExpression?
  override val name: String? get() = keyword
}

interface PyArgumentList : PyElement {
  val arguments: Array<PyExpression>
  fun getKeywordArgument(name: String): PyKeywordArgument? =
    arguments.filterIsInstance<PyKeywordArgument>().firstOrNull { it.keyword == name }
}

interface PyCallExpression : PyExpression {
  val callee: PyExpression?
  val argumentList: PyArgumentList?
  val arguments: Array<PyExpression> get() = argumentList?.arguments ?: emptyArray()

  /** The value of the keyword argument [keyword], e.g. the list of `install_requires=[...]`. */
  fun getKeywordArgument(keyword: String): PyExpression? = argumentList?.getKeywordArgument(keyword)?.valueExpression
}

interface PyExpressionStatement : PyStatement {
  val expression: PyExpression
}

interface PyAssignmentStatement : PyStatement {
  val targetName: String
  val assignedValue: PyExpression?
}

/** A Python source file read from disk; its children are the top-level statements and comment lines. */
open class PyFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = PyTextParser(this).parseFile()

  val statements: List<PyStatement> get() = children.filterIsInstance<PyStatement>()

  /** Top-level calls (`f(...)` statements and right-hand sides of assignments) named [name]. */
  fun findTopLevelCalls(name: String): List<PyCallExpression> = statements.mapNotNull {
    when (it) {
      is PyExpressionStatement -> it.expression
      is PyAssignmentStatement -> it.assignedValue
      else -> null
    } as? PyCallExpression
  }.filter { it.callee?.name == name }

  /** The top-level assignment to [name], if any (the last one). */
  fun findTopLevelAssignment(name: String): PyAssignmentStatement? =
    statements.filterIsInstance<PyAssignmentStatement>().lastOrNull { it.targetName == name }

  /**
   * The string items of `install_requires` of the top-level setup(...) call. The argument may be a list or
   * tuple literal, or a name assigned one at top level.
   */
  fun findSetupCallRequires(): List<String> {
    val call = findTopLevelCalls("setup").firstOrNull() ?: return emptyList()
    var value = call.getKeywordArgument("install_requires")
    if (value is PyReferenceExpression) value = value.name?.let { findTopLevelAssignment(it) }?.assignedValue
    return when (value) {
      is PySequenceExpression -> value.elements.filterIsInstance<PyStringLiteralExpression>().map { it.stringValue }
      is PyStringLiteralExpression -> value.stringValue.lines().filter { it.isNotBlank() }
      else -> emptyList()
    }
  }
}

/** Makes detached Python elements from text, as for a replace. */
class PyElementGenerator private constructor(private val project: Project) {
  /** A string literal with the value [s], written in double quotes. */
  fun createStringLiteralFromString(s: String): PyStringLiteralExpression {
    val escaped = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
    return DetachedStringLiteral(project, "\"$escaped\"", s)
  }

  private class DetachedStringLiteral(override val project: Project, override val text: String, override val stringValue: String) :
    PyStringLiteralExpression {
    override val textRange = TextRange(0, text.length)
    override val containingFile: PsiFile? get() = null
    override val parent: PsiElement? get() = null
    override val children: Array<PsiElement> get() = emptyArray()
    override fun toString() = "PyStringLiteralExpression($text)"
  }

  companion object {
    @JvmStatic fun getInstance(project: Project) = PyElementGenerator(project)
  }
}

// ---- elements over a file's text ----

open class PyElementImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent), PyElement

/** An expression this reader does not take apart. */
open class PyExpressionImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyElementImpl(file, range, parent), PyExpression

class PyReferenceExpressionImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyExpressionImpl(file, range, parent), PyReferenceExpression {
  override val name: String? get() = text.substringAfterLast('.').trim().ifEmpty { null }
}

class PyStringLiteralExpressionImpl(file: PsiFile, range: TextRange, parent: PsiElement?, private val parts: List<TextRange>) :
  PyExpressionImpl(file, range, parent), PyStringLiteralExpression {
  override val stringValue: String
    get() = parts.joinToString("") { r -> containingFile?.text?.let { stringLiteralValue(r.substring(it)) } ?: "" }
}

class PyListLiteralExpressionImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyExpressionImpl(file, range, parent), PyListLiteralExpression {
  override val elements: Array<PyExpression> get() = children.filterIsInstance<PyExpression>().toTypedArray()
}

class PyTupleExpressionImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyExpressionImpl(file, range, parent), PyTupleExpression {
  override val elements: Array<PyExpression> get() = children.filterIsInstance<PyExpression>().toTypedArray()
}

class PyKeywordArgumentImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyExpressionImpl(file, range, parent), PyKeywordArgument {
  lateinit var keywordElement: PsiElement
  override var valueExpression: PyExpression? = null
  override val keyword: String? get() = keywordElement.text
  override val name: String? get() = keyword
}

class PyArgumentListImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyElementImpl(file, range, parent), PyArgumentList {
  override val arguments: Array<PyExpression> get() = children.filterIsInstance<PyExpression>().toTypedArray()
}

class PyCallExpressionImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyExpressionImpl(file, range, parent), PyCallExpression {
  override var callee: PyExpression? = null
  override var argumentList: PyArgumentList? = null
}

open class PyStatementImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyElementImpl(file, range, parent), PyStatement

class PyExpressionStatementImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyStatementImpl(file, range, parent), PyExpressionStatement {
  override lateinit var expression: PyExpression
}

class PyAssignmentStatementImpl(file: PsiFile, range: TextRange, parent: PsiElement?) : PyStatementImpl(file, range, parent), PyAssignmentStatement {
  override lateinit var targetName: String
  override var assignedValue: PyExpression? = null
}

/** The value of one string literal token such as `r"a\b"`, `'x'` or `"""..."""`. */
fun stringLiteralValue(token: String): String {
  val prefixLength = token.indexOfFirst { it == '"' || it == '\'' }.coerceAtLeast(0)
  val prefix = token.substring(0, prefixLength).lowercase()
  var body = token.substring(prefixLength)
  val quote = if (body.startsWith("\"\"\"") || body.startsWith("'''")) body.substring(0, 3) else body.take(1)
  body = body.removePrefix(quote).removeSuffix(quote)
  if ('r' in prefix) return body
  val sb = StringBuilder()
  var i = 0
  while (i < body.length) {
    val c = body[i]
    if (c == '\\' && i + 1 < body.length) {
      when (val n = body[i + 1]) {
        'n' -> sb.append('\n'); 't' -> sb.append('\t'); 'r' -> sb.append('\r')
        '\\', '\'', '"' -> sb.append(n)
        '\n' -> {}
        else -> sb.append(c).append(n)
      }
      i += 2
    } else { sb.append(c); i++ }
  }
  return sb.toString()
}

/** The reader behind [PyFile]: logical lines, brackets, strings and comments of Python text. */
internal class PyTextParser(private val file: PyFile) {
  private val text = file.text
  private val identifier = Regex("[A-Za-z_][A-Za-z0-9_]*")
  private val dottedName = Regex("[A-Za-z_][A-Za-z0-9_]*(?:\\s*\\.\\s*[A-Za-z_][A-Za-z0-9_]*)*")

  fun parseFile(): List<PsiElement> {
    val result = mutableListOf<PsiElement>()
    var p = 0
    while (p < text.length) {
      val lineEnd = text.indexOf('\n', p).let { if (it < 0) text.length else it }
      val line = text.substring(p, lineEnd)
      val first = line.indexOfFirst { !it.isWhitespace() }
      when {
        first < 0 -> { p = lineEnd + 1; continue }
        line[first] == '#' -> {
          result += TextComment(file, TextRange(p + first, p + line.trimEnd().length), file)
          p = lineEnd + 1
          continue
        }
      }
      // A top-level statement: this logical line plus the indented lines that follow it.
      val start = p + first
      var end = logicalLineEnd(start)
      while (true) {
        val q = skipBlankLines(end)
        if (q >= text.length || !text[q].isWhitespace()) break
        var indentEnd = q
        while (indentEnd < text.length && text[indentEnd].isWhitespace()) indentEnd++
        if (indentEnd >= text.length) break
        end = logicalLineEnd(indentEnd)
      }
      result += statement(start, significantEnd(start, end))
      p = end
      if (p < text.length && text[p] == '\n') p++
    }
    return result
  }

  /** The start of the first non-blank line after the line end [p] (a newline offset or the text's end). */
  private fun skipBlankLines(p: Int): Int {
    var q = p + 1
    while (q < text.length) {
      val e = text.indexOf('\n', q).let { if (it < 0) text.length else it }
      if (text.substring(q, e).isNotBlank()) return q
      q = e + 1
    }
    return text.length
  }

  /** The offset of the newline ending the logical line that starts at [start] (or the text's end). */
  private fun logicalLineEnd(start: Int): Int {
    var i = start
    var depth = 0
    while (i < text.length) {
      val c = text[i]
      when {
        isStringStart(i) -> { i = stringEnd(i); continue }
        c == '#' -> { i = text.indexOf('\n', i).let { if (it < 0) text.length else it }; continue }
        c == '\\' && i + 1 < text.length && text[i + 1] == '\n' -> { i += 2; continue }
        c in "([{" -> depth++
        c in ")]}" -> depth = maxOf(0, depth - 1)
        c == '\n' && depth == 0 -> return i
      }
      i++
    }
    return text.length
  }

  private fun isStringStart(i: Int): Boolean {
    var j = i
    while (j < text.length && j - i < 2 && text[j] in "rRbBuUfF") j++
    if (j >= text.length || (text[j] != '"' && text[j] != '\'')) return false
    // A prefix must not be the tail of a longer name.
    return j == i || i == 0 || !(text[i - 1].isLetterOrDigit() || text[i - 1] == '_')
  }

  /** The offset after the string literal starting (with its prefix) at [i]. */
  private fun stringEnd(i: Int): Int {
    var j = i
    while (text[j] != '"' && text[j] != '\'') j++
    val q = text[j]
    val triple = text.startsWith("$q$q$q", j)
    val close = if (triple) "$q$q$q" else "$q"
    j += close.length
    while (j < text.length) {
      val c = text[j]
      if (c == '\\') { j += 2; continue }
      if (!triple && c == '\n') return j
      if (text.startsWith(close, j)) return j + close.length
      j++
    }
    return text.length
  }

  /** The offset after the bracket matching the one at [open], or [limit]. */
  private fun matchBracket(open: Int, limit: Int): Int {
    var depth = 0
    var i = open
    while (i < limit) {
      val c = text[i]
      when {
        isStringStart(i) -> { i = stringEnd(i); continue }
        c == '#' -> { i = text.indexOf('\n', i).let { if (it < 0) limit else minOf(it, limit) }; continue }
        c in "([{" -> depth++
        c in ")]}" -> { depth--; if (depth == 0) return i + 1 }
      }
      i++
    }
    return limit
  }

  /** First offset in [start, end) that is not whitespace, a line continuation or a comment. */
  private fun skipInsignificant(start: Int, end: Int): Int {
    var i = start
    while (i < end) {
      val c = text[i]
      when {
        c.isWhitespace() || c == '\\' -> i++
        c == '#' -> i = text.indexOf('\n', i).let { if (it < 0) end else minOf(it, end) }
        else -> return i
      }
    }
    return end
  }

  /** The offset after the last significant character in [start, end) (comments and blanks left out). */
  private fun significantEnd(start: Int, end: Int): Int {
    var i = start
    var last = start
    while (i < end) {
      val c = text[i]
      when {
        isStringStart(i) -> { i = minOf(stringEnd(i), end); last = i; continue }
        c == '#' -> { i = text.indexOf('\n', i).let { if (it < 0) end else minOf(it, end) }; continue }
        !c.isWhitespace() && c != '\\' -> last = i + 1
      }
      i++
    }
    return last
  }

  /** Ranges of the comma-separated items in [start, end), trimmed of blanks and comments. */
  private fun splitItems(start: Int, end: Int): List<TextRange> {
    val items = mutableListOf<TextRange>()
    var i = start
    var itemStart = start
    fun add(e: Int) {
      val s = skipInsignificant(itemStart, e)
      val se = significantEnd(s, e)
      if (se > s) items += TextRange(s, se)
    }
    while (i < end) {
      val c = text[i]
      when {
        isStringStart(i) -> { i = minOf(stringEnd(i), end); continue }
        c == '#' -> { i = text.indexOf('\n', i).let { if (it < 0) end else minOf(it, end) }; continue }
        c in "([{" -> { i = matchBracket(i, end); continue }
        c == ',' -> { add(i); itemStart = i + 1 }
      }
      i++
    }
    add(end)
    return items
  }

  private fun statement(start: Int, end: Int): PsiElement {
    val range = TextRange(start, end)
    // NAME = value (not ==)
    identifier.matchAt(text, start)?.let { m ->
      val eq = skipInsignificant(m.range.last + 1, end)
      if (eq < end && text[eq] == '=' && (eq + 1 >= end || text[eq + 1] != '=')) {
        val st = PyAssignmentStatementImpl(file, range, file)
        st.targetName = m.value
        val target = PyReferenceExpressionImpl(file, TextRange(m.range.first, m.range.last + 1), st)
        val valueStart = skipInsignificant(eq + 1, end)
        val value = if (valueStart < end) expression(valueStart, end, st) else null
        st.assignedValue = value
        st.childList = listOfNotNull(target, value)
        return st
      }
    }
    // An expression statement whose expression is a call, a name or a literal.
    if (!isKeywordStatement(start)) {
      val st = PyExpressionStatementImpl(file, range, file)
      st.expression = expression(start, end, st)
      st.childList = listOf(st.expression)
      return st
    }
    return PyStatementImpl(file, range, file)
  }

  private fun isKeywordStatement(start: Int): Boolean {
    val word = identifier.matchAt(text, start)?.value ?: return false
    return word in setOf(
      "import", "from", "def", "class", "if", "elif", "else", "for", "while", "try", "except", "finally",
      "with", "return", "pass", "raise", "del", "global", "nonlocal", "assert", "async", "break", "continue", "yield",
    ) || text.startsWith("@", start)
  }

  /** The expression over [start, end) (already trimmed); not taken apart when it is not a simple form. */
  private fun expression(start: Int, end: Int, parent: PsiElement): PyExpression {
    val range = TextRange(start, end)
    val c = text[start]
    // String literal(s), implicitly concatenated.
    if (isStringStart(start)) {
      val parts = mutableListOf<TextRange>()
      var i = start
      while (i < end && isStringStart(i)) {
        val e = minOf(stringEnd(i), end)
        parts += TextRange(i, e)
        i = skipInsignificant(e, end)
      }
      if (i >= end) return PyStringLiteralExpressionImpl(file, range, parent, parts)
      return PyExpressionImpl(file, range, parent)
    }
    // List or tuple literal.
    if (c == '[' || c == '(') {
      val close = matchBracket(start, end)
      if (close == end) {
        val seq = if (c == '[') PyListLiteralExpressionImpl(file, range, parent) else PyTupleExpressionImpl(file, range, parent)
        seq.childList = splitItems(start + 1, end - 1).map { expression(it.startOffset, it.endOffset, seq) }
        return seq
      }
      return PyExpressionImpl(file, range, parent)
    }
    // Name, dotted name, or a call of one.
    dottedName.matchAt(text, start)?.let { m ->
      val nameEnd = m.range.last + 1
      val after = skipInsignificant(nameEnd, end)
      if (after >= end) return PyReferenceExpressionImpl(file, range, parent)
      if (text[after] == '(' && matchBracket(after, end) == end) {
        val call = PyCallExpressionImpl(file, range, parent)
        val callee = PyReferenceExpressionImpl(file, TextRange(start, nameEnd), call)
        val args = PyArgumentListImpl(file, TextRange(after, end), call)
        args.childList = splitItems(after + 1, end - 1).map { argument(it.startOffset, it.endOffset, args) }
        call.callee = callee
        call.argumentList = args
        call.childList = listOf(callee, args)
        return call
      }
    }
    return PyExpressionImpl(file, range, parent)
  }

  private fun argument(start: Int, end: Int, parent: PsiElement): PyExpression {
    identifier.matchAt(text, start)?.let { m ->
      val eq = skipInsignificant(m.range.last + 1, end)
      if (eq < end && text[eq] == '=' && (eq + 1 >= end || text[eq + 1] != '=')) {
        val kw = PyKeywordArgumentImpl(file, TextRange(start, end), parent)
        kw.keywordElement = PyElementImpl(file, TextRange(m.range.first, m.range.last + 1), kw)
        val valueStart = skipInsignificant(eq + 1, end)
        kw.valueExpression = if (valueStart < end) expression(valueStart, end, kw) else null
        kw.childList = listOfNotNull(kw.keywordElement, kw.valueExpression)
        return kw
      }
    }
    return expression(start, end, parent)
  }
}
