/*
 * Request and reply shapes for the vulnerability server, with conversions of package and
 * vulnerability replies into domain types.
 */
package org.jetbrains.security.dto

import org.jetbrains.security.package_.Package
import org.jetbrains.security.package_.PackageType
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

/** Body of a request to the vulnerability server. */
sealed interface RequestDto

data class HashesDto(
    val searchKeys: List<String>,
    val anonymousToken: String,
    val applicationMode: Int,
) : RequestDto

data class FalsePositiveReport(
    val cve: String,
    val searchKey: String,
    val anonymousToken: String,
)

data class PackageDto(
    val type: String,
    val namespace: String? = null,
    val name: String,
    val version: String,
) {
    /**
     * The type goes through PackageType.fromString, so it is trimmed and lowercased, and an
     * unknown type throws IllegalArgumentException.
     */
    fun toPackage(): Package = Package(PackageType.fromString(type), namespace, name, version)
}

data class VulnerabilityDto(
    val cve: String,
    val cvssScore: Float,
    val title: String = "",
    val vulnerableFunctions: List<String> = emptyList(),
) {
    /**
     * The fields are passed in order to the domain type.
     */
    fun toVulnerability(): Vulnerability = Vulnerability(cve, cvssScore, title, vulnerableFunctions)
}

data class CallToActionDto(val newVersion: String)
