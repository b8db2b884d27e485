package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.platform.api.IndexInfrastructureVersion
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.IndexedFile
import java.nio.file.Path

/** Serves one kind of index out of a downloaded shared-index chunk. */
interface SharedIndexExtension<K, V> {
  fun openResources(indexRoot: Path, readOnly: Boolean, chunkVersion: IndexInfrastructureVersion)
  fun acceptsInputFile(file: IndexedFile): Boolean
  fun closeResources()
  fun getFileBasedIndexExtension(): FileBasedIndexExtension<K, V>
  fun getVersion(): Int

  companion object {
    /** The version of a file-based index as chunk metadata records it. */
    @JvmStatic
    fun getFileBasedIndexVersion(extension: FileBasedIndexExtension<*, *>): String = extension.getVersion().toString()
  }
}
