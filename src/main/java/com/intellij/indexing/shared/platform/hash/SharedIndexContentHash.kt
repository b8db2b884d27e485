package com.intellij.indexing.shared.platform.hash

import com.intellij.util.indexing.IndexedHashesSupport

/** A way of hashing file contents that shared indexes are keyed by. */
interface SharedIndexContentHash {
  fun getProviderId(): String
  fun getVersion(): String
}

object SharedIndexHashProviders {
  /** The platform's content hash of indexed files. */
  private object IndexedContentHash : SharedIndexContentHash {
    override fun getProviderId() = "indexed-content"
    override fun getVersion() = IndexedHashesSupport.getVersion().toString()
  }

  @JvmStatic
  fun getSharedIndexHashingProvidersForMetadata(): Collection<SharedIndexContentHash> = listOf(IndexedContentHash)
}
