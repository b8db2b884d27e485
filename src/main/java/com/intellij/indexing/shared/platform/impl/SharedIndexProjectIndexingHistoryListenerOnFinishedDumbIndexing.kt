/*
 * Sums, for one finished dumb-indexing history, the number of files fully indexed by extensions,
 * wrapped as a no-argument function returning Int.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.util.indexing.diagnostic.ProjectDumbIndexingHistory

/**
 * Counts files fully indexed by extensions: those from the refreshed scanning plus those of every provider.
 */
private class SharedIndexProjectIndexingHistoryListenerOnFinishedDumbIndexing
  (private val history: ProjectDumbIndexingHistory) : () -> Int {
  override fun invoke(): Int {
    var filesFullyIndexed = 0

    val scanningStatistics = history.refreshedScanningStatistics
    // The refreshed scanning statistics may be absent, and then only provider totals count:
    // providers reporting 3 and 5 give 8.
    if (scanningStatistics != null) {
      filesFullyIndexed += scanningStatistics.numberOfFilesFullyIndexedByInfrastructureExtensions
    }

    for (providerStatistic in history.providerStatistics) {
      filesFullyIndexed += providerStatistic.totalNumberOfFilesFullyIndexedByExtensions
    }

    return filesFullyIndexed
  }
}
