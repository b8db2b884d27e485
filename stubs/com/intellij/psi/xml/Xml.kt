// Stand-in for the host platform's XML PSI: tags of a real XML file with their offsets; replacing text rewrites the file.
package com.intellij.psi.xml

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import host.TextElement
import host.TextPsiFile
import host.XmlNode

class XmlFile(project: Project, file: VirtualFile) : TextPsiFile(project, file) {
  val rootTag: XmlTag? get() = children.firstOrNull() as? XmlTag

  override fun parse(): List<PsiElement> = listOfNotNull(host.parseXml(text)?.let { XmlTag(this, it, this) })
}

class XmlTag(file: PsiFile, val node: XmlNode, parent: PsiElement?) : TextElement(file, node.range, parent) {
  val name: String get() = node.name
  val subTags: List<XmlTag> get() = childList.filterIsInstance<XmlTag>()
  /** The text between the start and end tags. */
  val valueTextRange: TextRange get() = node.valueRange

  init { childList = node.children.map { XmlTag(file, it, this) } }

  fun findFirstSubTag(name: String): XmlTag? = subTags.firstOrNull { it.name == name }
  fun findSubTags(name: String): List<XmlTag> = subTags.filter { it.name == name }
  fun getSubTagText(name: String): String? = findFirstSubTag(name)?.let { it.valueTextRange.substring(containingFile.text).trim() }
  fun getAttributeValue(name: String): String? = node.attribute(name)?.value
}
