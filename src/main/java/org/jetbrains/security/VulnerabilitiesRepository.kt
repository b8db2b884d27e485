/*
 * A contract for looking up the vulnerabilities of many packages in one call, and for reporting
 * one as false.
 */
package org.jetbrains.security

import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

interface VulnerabilitiesRepository {
    suspend fun getVulnerabilities(pkgs: Iterable<Package>): List<VulnerablePackage>

    suspend fun reportFalsePositive(pkg: Package, vulnerability: Vulnerability)
}
