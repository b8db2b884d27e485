package com.intellij.indexing.shared.java.maven

import com.intellij.indexing.shared.download.IndexDownloadConsentDecisionKey

/** Shared indexes of Maven libraries; on unless the system property `shared.indexes.maven` is false. */
object MavenSharedIndexes {
  val isEnabled: Boolean get() = System.getProperty("shared.indexes.maven", "true").toBoolean()

  val decisionKey = IndexDownloadConsentDecisionKey("shared.indexes.maven")
}
