// Stand-in for the host's JSON support (com.intellij.json.psi): PSI over a JSON text with real offsets,
// read with Jackson's streaming parser: objects, arrays, properties, string and other literals.
package com.intellij.json.psi

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiNamedElement

interface JsonFile : PsiFile

/** A JSON element over [start, end) of its file; children are set by [parseJson]. */
abstract class JsonElement(override val containingFile: PsiFile, override val parent: PsiElement?) : PsiElement {
  internal var start = 0
  internal var end = 0
  internal val kids = mutableListOf<PsiElement>()
  override val project: Project get() = containingFile.project
  override val textRange: TextRange get() = TextRange(start, end)
  override val children: Array<PsiElement> get() = kids.toTypedArray()
  override fun toString() = "${javaClass.simpleName}($text)"
}

abstract class JsonValue(file: PsiFile, parent: PsiElement?) : JsonElement(file, parent)

class JsonObject(file: PsiFile, parent: PsiElement?) : JsonValue(file, parent) {
  val propertyList: List<JsonProperty> get() = kids.filterIsInstance<JsonProperty>()
}

class JsonArray(file: PsiFile, parent: PsiElement?) : JsonValue(file, parent)

/** Numbers, booleans and null. */
class JsonLiteral(file: PsiFile, parent: PsiElement?) : JsonValue(file, parent)

class JsonStringLiteral(file: PsiFile, parent: PsiElement?) : JsonValue(file, parent) {
  /** The decoded string. */
  var value: String = ""
    internal set

  /** The pieces of the literal between its quotes: plain runs and escapes, each with its range in the literal. */
  val textFragments: List<Pair<TextRange, String>>
    get() = Regex("""\\(u[0-9a-fA-F]{4}|.)|[^\\]+""").findAll(text.substring(1, (text.length - 1).coerceAtLeast(1))).map {
      TextRange(it.range.first + 1, it.range.last + 2) to it.value
    }.toList()
}

class JsonProperty(file: PsiFile, parent: PsiElement?) : JsonElement(file, parent), PsiNamedElement {
  val nameElement: JsonValue get() = kids[0] as JsonValue
  val value: JsonValue? get() = kids.getOrNull(1) as? JsonValue
  override val name: String get() = (nameElement as JsonStringLiteral).value
}

/** Makes JSON elements from text, as the quick fixes need them. */
class JsonElementGenerator(private val project: Project) {
  fun createDummyFile(content: String): JsonFile = JsonDummyFile(project, content)

  fun createStringLiteral(unescapedContent: String): JsonStringLiteral =
    createDummyFile(ObjectMapper().writeValueAsString(unescapedContent)).children.first() as JsonStringLiteral
}

/** A JSON file made from text only, with no file on disk. */
class JsonDummyFile(override val project: Project, override val text: String) : JsonFile {
  override val name: String get() = "dummy.json"
  override val virtualFile: VirtualFile? get() = null
  override val containingFile: PsiFile get() = this
  override val parent: com.intellij.psi.PsiDirectory? get() = null
  override val textRange: TextRange get() = TextRange(0, text.length)
  override val children: Array<PsiElement> by lazy { parseJson(this, text).toTypedArray() }
  override fun replaceText(range: TextRange, newText: String): PsiElement = error("a dummy JSON file cannot be edited")
  override fun findElementAt(offset: Int): PsiElement? = null
}

/** Parses [text] of [file] into its top-level value (an empty list when the text is not JSON). */
fun parseJson(file: PsiFile, text: String): List<PsiElement> = try {
  JsonFactory().createParser(text).use { parser ->
    if (parser.nextToken() == null) emptyList() else listOf(readValue(parser, file, file, text))
  }
} catch (e: JsonProcessingException) {
  emptyList()
}

private fun readValue(parser: JsonParser, file: PsiFile, parent: PsiElement, text: String): JsonValue {
  val start = parser.tokenLocation.charOffset.toInt()
  val value: JsonValue = when (parser.currentToken()) {
    JsonToken.START_OBJECT -> JsonObject(file, parent).also { obj ->
      while (parser.nextToken() == JsonToken.FIELD_NAME) {
        val property = JsonProperty(file, obj)
        property.start = parser.tokenLocation.charOffset.toInt()
        property.kids += string(file, property, text, property.start, parser.currentName())
        parser.nextToken()
        val propertyValue = readValue(parser, file, property, text)
        property.kids += propertyValue
        property.end = propertyValue.end
        obj.kids += property
      }
      obj.end = parser.tokenLocation.charOffset.toInt() + 1
    }
    JsonToken.START_ARRAY -> JsonArray(file, parent).also { array ->
      while (parser.nextToken() != JsonToken.END_ARRAY) array.kids += readValue(parser, file, array, text)
      array.end = parser.tokenLocation.charOffset.toInt() + 1
    }
    JsonToken.VALUE_STRING -> string(file, parent, text, start, parser.text)
    else -> JsonLiteral(file, parent).also { literal ->
      var end = start
      while (end < text.length && (text[end].isLetterOrDigit() || text[end] in "+-.")) end++
      literal.end = end
    }
  }
  value.start = start
  return value
}

/** A string literal starting with the quote at [start]. */
private fun string(file: PsiFile, parent: PsiElement, text: String, start: Int, decoded: String): JsonStringLiteral {
  var end = start + 1
  while (end < text.length && text[end] != '"') end += if (text[end] == '\\') 2 else 1
  return JsonStringLiteral(file, parent).also { it.start = start; it.end = end + 1; it.value = decoded }
}
