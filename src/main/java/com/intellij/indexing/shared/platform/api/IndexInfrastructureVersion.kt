package com.intellij.indexing.shared.platform.api

import java.util.SortedMap
import java.util.TreeMap

/** The index versions a shared-index chunk was built with, or that an IDE expects; compared by value. */
class IndexInfrastructureVersion(
  capabilities: Map<IndexInfrastructureCapability, Map<String, String>>,
  supportedOs: Set<IndexInfrastructureOs>,
  val baseIndexes: Map<String, String>,
  val fileBasedIndexVersions: Map<String, FileBasedIndexVersionInfo>,
  val stubIndexVersions: Map<String, String>,
  val stubFileElementTypeVersions: Map<String, String>,
  compositeBinaryStubFileBuilderVersions: Map<String, String>,
  val hashProviderVersions: Map<String, String>,
) {
  // Copies, so that later changes to the caller's collections do not show here.
  val capabilities: Map<IndexInfrastructureCapability, Map<String, String>> = capabilities.toMap()
  val supportedOs: Set<IndexInfrastructureOs> = supportedOs.toSet()
  val compositeBinaryStubFileBuilderVersions: SortedMap<String, String> = TreeMap(compositeBinaryStubFileBuilderVersions)

  private val parts get() = listOf(capabilities, supportedOs, baseIndexes, fileBasedIndexVersions, stubIndexVersions,
                                   stubFileElementTypeVersions, compositeBinaryStubFileBuilderVersions, hashProviderVersions)

  override fun equals(other: Any?) = other is IndexInfrastructureVersion && parts == other.parts
  override fun hashCode() = parts.hashCode()
  override fun toString() =
    "IndexInfrastructureVersion(os=$supportedOs, base=$baseIndexes, fileBased=$fileBasedIndexVersions, stubIndexes=$stubIndexVersions, " +
    "stubFileElementTypes=$stubFileElementTypeVersions, compositeBinaryBuilders=$compositeBinaryStubFileBuilderVersions, " +
    "hashProviders=$hashProviderVersions, capabilities=$capabilities)"

  companion object {
    const val SHARED_INDEXES_VERSIONS_FORMAT_VERSION = "2"
  }
}

/** The version of one file-based index as shared indexes record it. */
data class FileBasedIndexVersionInfo(val version: String, val needsForwardIndexWhenSharing: Boolean)

enum class IndexInfrastructureOs {
  WINDOWS, MAC, LINUX;

  companion object {
    @JvmStatic
    fun getOs(): IndexInfrastructureOs = System.getProperty("os.name").lowercase().let {
      when {
        it.startsWith("windows") -> WINDOWS
        it.startsWith("mac") -> MAC
        else -> LINUX
      }
    }
  }
}

/** Optional index features whose versions a chunk can record. */
enum class IndexInfrastructureCapability
