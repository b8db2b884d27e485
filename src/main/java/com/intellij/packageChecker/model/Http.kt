package com.intellij.packageChecker.model

import com.intellij.openapi.diagnostic.Logger
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.LocalDateTime
import kotlinx.coroutines.future.await

internal val logger = Logger.getInstance("#com.intellij.packageChecker.model")

/** Setting that points the client at another vulnerability server, such as one on this machine. */
const val SERVER_URL_PROPERTY = "packageChecker.server.url"

/**
 * A server address with the time after which it should be asked for again.
 */
data class ResourceUrl(val url: String, val expiry: LocalDateTime)

/** Headers that identify the client to the server. */
fun getHeaderParams(jbaUserId: String): Map<String, String> = mapOf(
  "Content-Type" to "application/json",
  "Accept" to "application/json",
  "User-Id" to jbaUserId,
)

fun Int.isSuccess(): Boolean = this in 200..299

/**
 * Posts requests with the given headers and timeout.
 */
class HttpClientApi(private val headers: Map<String, String>, private val timeout: Duration) {
  private val client = HttpClient.newBuilder().connectTimeout(timeout).build()

  suspend fun <T> post(url: String, bodyPublisher: HttpRequest.BodyPublisher, bodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    val request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout).POST(bodyPublisher)
    headers.forEach { (name, value) -> request.header(name, value) }
    return client.sendAsync(request.build(), bodyHandler).await()
  }
}
