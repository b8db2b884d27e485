// Stand-in for the host platform's file element types, with the stub version of stub-based ones.
package com.intellij.psi.tree

import com.intellij.lang.Language

open class IFileElementType(private val language: Language) {
  fun getLanguage(): Language = language
}

open class IStubFileElementType<T>(private val externalId: String, language: Language, private val stubVersion: Int) : IFileElementType(language) {
  fun getExternalId(): String = externalId
  fun getStubVersion(): Int = stubVersion

  companion object {
    /** The part of a template language's stub version that the platform adds. */
    @JvmStatic fun getTemplateStubBaseVersion(): Int = 0
  }
}
