package com.intellij.packageChecker.model

/**
 * A vulnerable element path of an advisory, split into its qualified-name parts.
 */
data class PreProcessedVulnerablePath(val parts: List<String>)
