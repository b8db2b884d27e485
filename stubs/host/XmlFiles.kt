// Host stand-in for the host's XML support: a small parser of real XML text into tags with their offsets,
// and which PSI file the XML language gives a file.
package host

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.xml.XmlFile

/** One element of an XML text: [range] covers the whole tag, [valueRange] the text between its start and end tags. */
class XmlNode(val name: String, val range: TextRange, val attributes: List<XmlAttr>, val children: List<XmlNode>, val valueRange: TextRange) {
  fun child(name: String): XmlNode? = children.firstOrNull { it.name == name }
  fun childText(name: String, text: String): String? = child(name)?.let { it.valueRange.substring(text).trim() }
  fun attribute(name: String): XmlAttr? = attributes.firstOrNull { it.name == name }
}

class XmlAttr(val name: String, val value: String, val valueRange: TextRange)

/** The root element of [text]; comments, processing instructions, CDATA and doctype are skipped. */
fun parseXml(text: String): XmlNode? {
  var pos = 0
  fun skipMarkup(): Boolean {
    for ((open, close) in listOf("<!--" to "-->", "<?" to "?>", "<![CDATA[" to "]]>", "<!" to ">")) {
      if (text.startsWith(open, pos)) { pos = text.indexOf(close, pos).let { if (it < 0) text.length else it + close.length }; return true }
    }
    return false
  }
  fun element(): XmlNode {
    val start = pos
    pos++
    val nameEnd = text.indexOfFirst(pos) { it.isWhitespace() || it == '>' || it == '/' }
    val name = text.substring(pos, nameEnd)
    pos = nameEnd
    val attributes = mutableListOf<XmlAttr>()
    while (pos < text.length && text[pos] != '>' && !text.startsWith("/>", pos)) {
      if (text[pos].isWhitespace()) { pos++; continue }
      val eq = text.indexOf('=', pos)
      val attrName = text.substring(pos, eq).trim()
      val quoteAt = text.indexOfFirst(eq + 1) { it == '"' || it == '\'' }
      val valueEnd = text.indexOf(text[quoteAt], quoteAt + 1)
      attributes += XmlAttr(attrName, text.substring(quoteAt + 1, valueEnd), TextRange(quoteAt + 1, valueEnd))
      pos = valueEnd + 1
    }
    if (text.startsWith("/>", pos)) { pos += 2; return XmlNode(name, TextRange(start, pos), attributes, emptyList(), TextRange(pos, pos)) }
    pos++
    val valueStart = pos
    val children = mutableListOf<XmlNode>()
    while (pos < text.length) {
      val lt = text.indexOf('<', pos)
      if (lt < 0) { pos = text.length; break }
      pos = lt
      if (text.startsWith("</", pos)) {
        val valueEnd = pos
        pos = text.indexOf('>', pos) + 1
        return XmlNode(name, TextRange(start, pos), attributes, children, TextRange(valueStart, valueEnd))
      }
      if (!skipMarkup()) children += element()
    }
    return XmlNode(name, TextRange(start, text.length), attributes, children, TextRange(valueStart, text.length))
  }
  while (pos < text.length) {
    pos = text.indexOf('<', pos).takeIf { it >= 0 } ?: return null
    if (!skipMarkup()) return runCatching { element() }.getOrNull()
  }
  return null
}

private inline fun String.indexOfFirst(from: Int, predicate: (Char) -> Boolean): Int {
  for (i in from until length) if (predicate(this[i])) return i
  return length
}

/** An XmlFile for *.xml and *.iml files, else null. */
fun xmlPsiFile(project: Project, file: VirtualFile): PsiFile? =
  if (file.extension == "xml" || file.extension == "iml") XmlFile(project, file) else null
