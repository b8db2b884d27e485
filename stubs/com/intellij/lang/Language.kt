// Stand-in for the host platform's languages and their parser definitions (a registry the launcher fills).
package com.intellij.lang

import com.intellij.psi.tree.IFileElementType
import java.util.concurrent.ConcurrentHashMap

open class Language(private val id: String, private val baseLanguage: Language? = null) {
  fun getID(): String = id
  fun getBaseLanguage(): Language? = baseLanguage
  override fun toString() = id
}

interface ParserDefinition {
  fun getFileNodeType(): IFileElementType
}

object LanguageParserDefinitions {
  val definitions = ConcurrentHashMap<Language, ParserDefinition>()

  fun forLanguage(language: Language): ParserDefinition? = definitions[language]
}
