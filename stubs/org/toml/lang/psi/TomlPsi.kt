// Stand-in for the host's TOML support: the TOML PSI the code calls (files, tables, array tables,
// key-values, keys and values with their text and ranges, replace through the file's text). The file
// is parsed by the served tomlj parser; its key and header positions place the elements in the text.
package org.toml.lang.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import host.TextElement
import host.TextPsiFile
import org.tomlj.Toml

/** A TOML file read from disk; its children are the top-level key-values, tables and array tables. */
class TomlFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  override fun parse(): List<PsiElement> = TomlTextParser(this).parse()
}

class TomlKey(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent)

/** Any value; [TomlLiteral] for strings, numbers, booleans and dates. */
open class TomlValue(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent)

class TomlLiteral(file: PsiFile, range: TextRange, parent: PsiElement?) : TomlValue(file, range, parent)

class TomlKeyValue(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent) {
  lateinit var key: TomlKey
  var value: TomlValue? = null
}

/** `[a.b]` or `[[a.b]]`; [key] is the dotted name between the brackets. */
class TomlTableHeader(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent) {
  var key: TomlKey? = null
}

/** A `[table]` or `[[array table]]` with the key-values up to the next header. */
abstract class TomlHeaderOwner(file: PsiFile, range: TextRange, parent: PsiElement?) : TextElement(file, range, parent) {
  lateinit var header: TomlTableHeader
  val entries: List<TomlKeyValue> get() = children.filterIsInstance<TomlKeyValue>()
}

class TomlTable(file: PsiFile, range: TextRange, parent: PsiElement?) : TomlHeaderOwner(file, range, parent)

class TomlArrayTable(file: PsiFile, range: TextRange, parent: PsiElement?) : TomlHeaderOwner(file, range, parent)

/**
 * Builds the elements of [file]. tomlj gives the position of every key and header; those that start a
 * line begin a top-level key-value or a header, and each runs until the next one, less trailing blanks
 * and comments.
 */
private class TomlTextParser(private val file: TomlFile) {
  private val text = file.text
  private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

  fun parse(): List<PsiElement> {
    val starts = sortedSetOf<Int>()
    fun walk(table: org.tomlj.TomlTable) {
      for (key in table.keySet()) {
        val path = listOf(key)
        table.inputPositionOf(path)?.let { starts += offset(it.line(), it.column()) }
        when (val value = table.get(path)) {
          is org.tomlj.TomlTable -> walk(value)
          is org.tomlj.TomlArray -> for (i in 0 until value.size()) {
            val element = value.get(i) as? org.tomlj.TomlTable ?: continue
            value.inputPositionOf(i)?.let { starts += offset(it.line(), it.column()) }
            walk(element)
          }
        }
      }
    }
    walk(Toml.parse(text))
    val anchors = starts.filter { it < text.length && text.substring(lineStartOf(it), it).isBlank() && text[it] != '{' }
    val result = mutableListOf<PsiElement>()
    // Each header with the key-values after it; the key-values before the first header belong to the file.
    val headers = listOf(-1) + anchors.filter { text[it] == '[' }
    for ((h, headerStart) in headers.withIndex()) {
      val keys = anchors.filter { it > headerStart && text[it] != '[' && it < (headers.getOrNull(h + 1) ?: text.length) }
      val limits = keys.map { key -> anchors.firstOrNull { it > key } ?: text.length }
      if (headerStart < 0) {
        keys.forEachIndexed { i, key -> result += keyValue(key, limits[i], file) }
        continue
      }
      val array = text.startsWith("[[", headerStart)
      val brackets = if (array) 2 else 1
      val headerEnd = skip(headerStart, text.length) { it == ']' } + brackets
      val end = keys.lastIndex.takeIf { it >= 0 }?.let { valueEnd(keys[it], limits[it]) } ?: headerEnd
      val range = TextRange(headerStart, maxOf(end, headerEnd))
      val owner = if (array) TomlArrayTable(file, range, file) else TomlTable(file, range, file)
      val header = TomlTableHeader(file, TextRange(headerStart, headerEnd), owner)
      header.key = TomlKey(file, trimmed(headerStart + brackets, headerEnd - brackets), header)
      header.childList = listOf(header.key!!)
      owner.header = header
      owner.childList = listOf(header) + keys.mapIndexed { i, key -> keyValue(key, limits[i], owner) }
      result += owner
    }
    return result
  }

  private fun valueEnd(start: Int, limit: Int): Int {
    val eq = skip(start, limit) { it == '=' }
    return maxOf(significantEnd(eq + 1, limit), eq)
  }

  private fun keyValue(start: Int, limit: Int, parent: PsiElement): TomlKeyValue {
    val eq = skip(start, limit) { it == '=' }
    val valueStart = (eq + 1 until limit).firstOrNull { !text[it].isWhitespace() } ?: limit
    val end = valueEnd(start, limit)
    val keyValue = TomlKeyValue(file, TextRange(start, end), parent)
    keyValue.key = TomlKey(file, trimmed(start, eq), keyValue)
    keyValue.value = if (valueStart < end) {
      val range = TextRange(valueStart, end)
      if (text[valueStart] == '{' || text[valueStart] == '[') TomlValue(file, range, keyValue) else TomlLiteral(file, range, keyValue)
    } else null
    keyValue.childList = listOfNotNull(keyValue.key, keyValue.value)
    return keyValue
  }

  private fun offset(line: Int, column: Int) = (lineStarts.getOrElse(line - 1) { text.length } + column - 1).coerceIn(0, text.length)

  private fun lineStartOf(offset: Int) = lineStarts.last { it <= offset }

  private fun trimmed(start: Int, end: Int): TextRange {
    var s = start
    var e = end
    while (s < e && text[s].isWhitespace()) s++
    while (e > s && text[e - 1].isWhitespace()) e--
    return TextRange(s, e)
  }

  /** The offset of the first character from [start] matching [stop] outside strings, or [limit]. */
  private fun skip(start: Int, limit: Int, stop: (Char) -> Boolean): Int {
    var i = start
    while (i < limit) {
      if (text[i] == '"' || text[i] == '\'') i = stringEnd(i) else if (stop(text[i])) return i else i++
    }
    return limit
  }

  /** The end of the last character before [limit] that is neither blank nor part of a comment. */
  private fun significantEnd(start: Int, limit: Int): Int {
    var i = start
    var end = start
    while (i < limit) {
      when {
        text[i] == '"' || text[i] == '\'' -> { i = stringEnd(i).coerceAtMost(limit); end = i }
        text[i] == '#' -> i = text.indexOf('\n', i).let { if (it < 0 || it > limit) limit else it }
        text[i].isWhitespace() -> i++
        else -> end = ++i
      }
    }
    return end
  }

  /** The offset after the string literal starting at [start] (basic, literal, or their multi-line forms). */
  private fun stringEnd(start: Int): Int {
    val quote = text[start]
    val triple = text.startsWith("$quote$quote$quote", start)
    val delimiter = if (triple) "$quote$quote$quote" else "$quote"
    var i = start + delimiter.length
    while (i < text.length) {
      if (quote == '"' && text[i] == '\\') { i += 2; continue }
      if (!triple && text[i] == '\n') return i
      if (text.startsWith(delimiter, i)) {
        var end = i + delimiter.length
        while (triple && end < text.length && text[end] == quote) end++ // up to two quotes may close a multi-line string
        return end
      }
      i++
    }
    return text.length
  }
}
