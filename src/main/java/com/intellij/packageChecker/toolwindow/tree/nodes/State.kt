/*
 * Immutable snapshot of a tree node's vulnerability flags, package check status and highest
 * severity, from which a loading flag is derived.
 */
package com.intellij.packageChecker.toolwindow.tree.nodes

import com.intellij.packageChecker.service.PackageStatus
import com.intellij.packageChecker.service.Unchecked
import org.jetbrains.security.problems.vulnerabilities.Severity

data class State(
    val hasVulnerability: Boolean,
    val hasTransitiveVulnerability: Boolean,
    val packageStatus: PackageStatus,
    val maxSeverity: Severity?
) {
    /**
     * True if either no severity is known yet or the status is Unchecked, so a checked package
     * with a null maxSeverity still counts as loading.
     */
    val isLoading: Boolean
        get() = maxSeverity == null || packageStatus is Unchecked
}
