// Stand-in for the host platform's record of one dumb-indexing run.
package com.intellij.util.indexing.diagnostic

interface ProjectDumbIndexingHistory {
  val refreshedScanningStatistics: ScanningStatistics?
  val providerStatistics: List<ProviderStatistics>

  interface ScanningStatistics { val numberOfFilesFullyIndexedByInfrastructureExtensions: Int }
  interface ProviderStatistics { val totalNumberOfFilesFullyIndexedByExtensions: Int }
}
