/*
 * Checks packages against a remote server. getStatusForPackages splits the packages into chunks
 * and handles each chunk in turn: createRequestDto builds a HashesDto of search keys,
 * getPackagesFromServer posts it as JSON, and the caller's transform maps the parsed DTO list.
 * Failed attempts are retried with a growing delay, and results are appended in chunk order.
 */
package com.intellij.packageChecker.model

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.util.LineSeparator
import java.io.IOException
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandler
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.jetbrains.security.ClientData
import org.jetbrains.security.dto.HashesDto
import org.jetbrains.security.dto.RequestDto
import org.jetbrains.security.exceptions.AnalysisException
import org.jetbrains.security.exceptions.AnalysisExceptionScope.USER
import org.jetbrains.security.package_.Package

/**
 * Queries the package server in chunks, retrying each chunk; a chunk that keeps failing with a
 * recorded error fails the whole check with that error.
 */
open class GeneralRepositoryServer(
  private val clientData: ClientData,
  private val packagesUrlString: String,
  private val dbBaseUrl: ResourceUrl =
    ResourceUrl(
      "https://vulnerability-search.example",
      LocalDateTime.now().plusHours(1)
    ),
  private val attemptsToCheck: Int = 3,
  private val requestTimeout: Duration = Duration.ofMinutes(5),
) {

  /**
   * Largest number of packages per request; for example, 10000 packages become chunks of 4096,
   * 4096 and 1808.
   */
  private val chunkSize = 4096

  /**
   * Unknown server fields are ignored instead of failing parsing.
   */
  protected val objectMapper = ObjectMapper()
    .registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

  protected val httpClient: HttpClientApi by lazy {
    // Falls back to the anonymous token when there is no jbaUserId.
    val jbaUserId = clientData.jbaUserId ?: clientData.anonymousToken
    HttpClientApi(getHeaderParams(jbaUserId), requestTimeout)
  }

  protected suspend fun <T, DTO> getStatusForPackages(
    pkgs: Iterable<Package>,
    bodyHandler: BodyHandler<List<DTO>>,
    transform: DTO.() -> T
  ): List<T> {
    // With zero attempts no request would ever be sent, so this fails early with
    // IllegalArgumentException.
    require(attemptsToCheck > 0)
    val result = mutableListOf<T>()
    for (pkgChunk in pkgs.chunked(chunkSize)) {
      // Cancellation is checked between chunks, never in the middle of one.
      currentCoroutineContext().ensureActive()
      var attemptCount = 0
      var status: List<T>? = null
      var error: AnalysisException? = null

      // Stops at the first successful attempt or after attemptsToCheck tries.
      while (status == null && attemptCount < attemptsToCheck) {
        attemptCount++
        try {
          status = when {
            pkgChunk.isEmpty() -> emptyList()
            else -> {
              val url = "${dbBaseUrl.url}$packagesUrlString"
              val hashesToSend = createRequestDto(pkgChunk)
              getPackagesFromServer(url, hashesToSend, bodyHandler).map(transform)
            }
          }
        }
        catch (e: Exception) {
          e.printStackTrace()
          val description = "Failed to check dependencies on server: ${dbBaseUrl.url}"
          // Exception types not listed are retried without being recorded, so an error recorded on
          // an earlier attempt is kept.
          when (e) {
            is IOException, is IllegalArgumentException, is AnalysisException -> {
              logger.warn(description)
              logger.debug(e)
              // An AnalysisException is kept as it is; other errors are wrapped with USER scope,
              // using the message or else the class name.
              error = (e as? AnalysisException) ?: AnalysisException(
                description,
                USER,
                e.message ?: e.javaClass.simpleName
              )
            }
          }
          // Linear backoff: 200, 400 and then 600 ms for three attempts, including a wait after
          // the final failure.
          delay(attemptCount * 200L)
        }
      }
      // Retries exhausted: the last recorded error is logged and thrown to the caller; a chunk
      // without one contributes nothing.
      if (status == null) {
        error?.let {
          logger.warn(it.stackTrace.joinToString(LineSeparator.getSystemLineSeparator().separatorString))
          throw it
        }
        status = emptyList()
      }
      result.addAll(status)
    }
    return result
  }

  /**
   * Sends each package's searchKey in chunk order, together with the anonymous token and the
   * application mode.
   */
  private fun createRequestDto(packageChunk: List<Package>): RequestDto {
    val packageDTOs = packageChunk.map { it.searchKey }
    return HashesDto(
      packageDTOs,
      clientData.anonymousToken,
      clientData.applicationMode
    )
  }

  /**
   * Any failure, including serialization, is rethrown as an AnalysisException with the original as
   * its cause.
   */
  private suspend fun <DTO> getPackagesFromServer(
    url: String,
    requestData: RequestDto,
    bodyHandler: BodyHandler<List<DTO>>
  ): List<DTO> =
    try {
      val requestDataJson = objectMapper.writeValueAsString(requestData)
      val publisher = BodyPublishers.ofString(requestDataJson)
      httpClient.post(url, publisher, bodyHandler).body()
    } catch (e: Exception) {
      throw AnalysisException("Failed to check dependencies on server: $url", USER).apply { initCause(e) }
    }

}
