/*
 * Talks to a remote vulnerability service. getVulnerabilities passes the package list to the
 * shared getStatusForPackages routine, along with a JSON body handler and a DTO-to-model mapper.
 * reportFalsePositive serializes a single report and posts it to the same base URL. The
 * constructor settings are also forwarded to GeneralRepositoryServer.
 */
package com.intellij.packageChecker.model

import com.fasterxml.jackson.core.type.TypeReference
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandler
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.HttpResponse.BodySubscribers.mapping
import java.net.http.HttpResponse.BodySubscribers.ofByteArray
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.time.LocalDateTime
import org.jetbrains.security.ClientData
import org.jetbrains.security.VulnerabilitiesRepository
import org.jetbrains.security.VulnerablePackage
import org.jetbrains.security.dto.FalsePositiveReport
import org.jetbrains.security.dto.VulnerablePackageDto
import org.jetbrains.security.package_.Package
import org.jetbrains.security.problems.vulnerabilities.Vulnerability

class VulnerabilitiesRepositoryServer(
    private val clientData: ClientData,
    private val dbBaseUrl: ResourceUrl = ResourceUrl(
        "https://packages-api.example",
        LocalDateTime.now().plusHours(1)
    ),
    private val packagesUrlString: String = "/api/v4/vulnerabilities/cx",
    private val falsePositiveUrl: String = "/report",
    private val attemptsToCheck: Int = 3,
    private val requestTimeout: Duration = Duration.ofMinutes(5)
) : VulnerabilitiesRepository, GeneralRepositoryServer(
    clientData,
    packagesUrlString,
    dbBaseUrl,
    attemptsToCheck,
    requestTimeout
) {
    override suspend fun getVulnerabilities(pkgs: Iterable<Package>): List<VulnerablePackage> {
        val bodyHandler = BodyHandler {
            // Buffers the whole response body as bytes, then deserializes it; the anonymous
            // TypeReference subclass keeps the List<VulnerablePackageDto> element type that
            // erasure would otherwise lose.
            mapping(ofByteArray()) { json ->
                objectMapper.readValue(json, object : TypeReference<List<VulnerablePackageDto>>() {})
            }
        }
        return super.getStatusForPackages(pkgs, bodyHandler, VulnerablePackageDto::toVulnerablePackage)
    }

    override suspend fun reportFalsePositive(pkg: Package, vulnerability: Vulnerability) {
        try {
            val dto = FalsePositiveReport(vulnerability.cve, pkg.searchKey, clientData.anonymousToken)
            val report = objectMapper.writeValueAsString(dto)
            // The path is appended to the base URL with no separator added, so the two strings
            // must join as they stand.
            val response = httpClient.post(
                url = dbBaseUrl.url + falsePositiveUrl,
                bodyPublisher = BodyPublishers.ofString(report),
                bodyHandler = BodyHandlers.ofString(),
            )
            if (!response.statusCode().isSuccess()) {
                logger.warn("Error during reporting FP, errorCode: ${response.statusCode()}")
            }
        } catch (e: HttpTimeoutException) {
            logger.warn("Error during reporting FP, timeout reached")
        }
    }
}
