// Stand-in for the host platform's file types: a registry the launcher fills.
package com.intellij.openapi.fileTypes

import com.intellij.lang.Language
import java.util.concurrent.CopyOnWriteArrayList

interface FileType {
  fun getName(): String
  fun getDefaultExtension(): String
}

/** A file type of a language; [name] and [extension] are the launcher's. */
open class LanguageFileType(private val language: Language, private val name: String, private val extension: String) : FileType {
  fun getLanguage(): Language = language
  override fun getName() = name
  override fun getDefaultExtension() = extension
  override fun toString() = name
}

class FileTypeManager private constructor() {
  val fileTypes = CopyOnWriteArrayList<FileType>()

  fun getRegisteredFileTypes(): Array<FileType> = fileTypes.toTypedArray()

  companion object {
    private val instance = FileTypeManager()
    @JvmStatic fun getInstance(): FileTypeManager = instance
  }
}
