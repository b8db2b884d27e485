package com.intellij.indexing.shared.metadata

import com.intellij.indexing.shared.platform.api.IndexInfrastructureVersion

/** What a downloadable shared-index chunk describes of itself. */
class SharedIndexMetadata(val indexInfrastructureVersion: IndexInfrastructureVersion, val generationStatistics: SharedIndexGenerationStatistics)

/** How many files each index and stub file element type held when the chunk was generated. */
class SharedIndexGenerationStatistics(val fileBasedIndexUsages: Map<String, Int>, val stubFileElementTypeUsages: Map<String, Int>)
