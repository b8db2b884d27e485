/*
 * Converts one package's scan result into a VulnerablePackage by mapping the package, each
 * vulnerability and any call to action to their domain types.
 */
package org.jetbrains.security.dto

import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.package_.version.SingleVersion
import org.jetbrains.security.problems.vulnerabilities.CallToAction

data class VulnerablePackageDto(
    val pkg: PackageDto,
    val vulnerabilities: List<VulnerabilityDto>,
    val callToAction: CallToActionDto? = null,
    val isError: Boolean? = false,
    val statusMessage: String? = "",
    val status: String? = null
) {
    /**
     * A null callToAction stays null; otherwise only its newVersion is kept, wrapped as a
     * SingleVersion. The status fields pass through unchanged.
     */
    fun toVulnerablePackage(): VulnerablePackage {
        return VulnerablePackage(
            pkg.toPackage(),
            vulnerabilities.map { it.toVulnerability() },
            callToAction?.let { CallToAction(SingleVersion(it.newVersion)) },
            isError,
            statusMessage,
            status
        )
    }
}
