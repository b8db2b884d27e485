// Stand-in for the host platform's file-based indexes: index ids, extensions, indexed files and the content hash version.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import java.util.concurrent.ConcurrentHashMap

/** An index id; one instance per name. */
open class ID<K, V> protected constructor(private val name: String) {
  init { ids[name] = this }

  fun getName(): String = name
  override fun toString() = name

  companion object {
    private val ids = ConcurrentHashMap<String, ID<*, *>>()

    @Suppress("UNCHECKED_CAST")
    @JvmStatic fun <K, V> create(name: String): ID<K, V> = ids[name] as ID<K, V>? ?: ID(name)
    @JvmStatic fun findByName(name: String): ID<*, *>? = ids[name]
  }
}

/**
 * Unlike the platform class, no indexer, key descriptor, value externalizer or input filter is
 * required; only name and version are abstract.
 */
abstract class FileBasedIndexExtension<K, V> {
  abstract fun getName(): ID<K, V>
  abstract fun getVersion(): Int
  open fun dependsOnFileContent(): Boolean = true
  open fun canBeShared(): Boolean = true
  open fun needsForwardIndexWhenSharing(): Boolean = false
  open fun getFileTypesWithSizeLimitNotApplicable(): Collection<FileType> = emptyList()

  companion object {
    @JvmField val EXTENSION_POINT_NAME = host.PlatformExtensionPoint<FileBasedIndexExtension<*, *>>("com.intellij.fileBasedIndex")
  }
}

interface IndexedFile {
  fun getFileType(): FileType
}

object IndexedHashesSupport {
  @JvmStatic fun getVersion(): Int = 3
}
