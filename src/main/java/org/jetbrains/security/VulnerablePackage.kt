/*
 * One lookup result: the package, its vulnerabilities, an optional action, and nullable error,
 * status and message fields.
 */
package org.jetbrains.security

import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.CallToAction
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

data class VulnerablePackage(
    val pkg: Package,
    val vulnerabilities: List<Vulnerability>,
    val callToAction: CallToAction?,
    val isError: Boolean?,
    val statusMessage: String?,
    val status: String?,
)
