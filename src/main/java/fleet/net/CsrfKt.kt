/*
 * Guards a Ktor server against cross-site requests with a random shared token. withCSRFSecret
 * generates a fresh token and runs a coroutine block with it placed in the coroutine context.
 * createCSRFApplicationPlugin checks each call that changes state or asks for a connection
 * upgrade, and answers 403 Forbidden unless one Fleet-CSRF-Token header value equals the given
 * token.
 */
package fleet.net

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationPlugin
import io.ktor.server.application.createApplicationPlugin
import io.ktor.server.request.ApplicationRequest
import io.ktor.server.request.httpMethod
import io.ktor.server.response.respond
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

internal const val fleetCSRFTokenHeaderName = "Fleet-CSRF-Token"

/**
 * Each call gets a new token, which stays in the coroutine context only while body runs.
 */
internal suspend fun withCSRFSecret(body: suspend CoroutineScope.() -> Unit) {
  val token = object : Csrf {
    override val token = generateToken()
  }
  return withContext(
    token,
    body
  )
}

internal fun createCSRFApplicationPlugin(token: String): ApplicationPlugin<Unit> {
  return createApplicationPlugin(name = "Forbid cross-site requests") {
    onCall { call ->
      val shouldCheckCSRF = (isStateChangingMethod(call.request) || isUpgradeRequest(call.request))
      // the token header is only inspected for requests that need protection
      val csrfProtectionOk = !shouldCheckCSRF || headerContains(call.request, fleetCSRFTokenHeaderName, token)
      if (!csrfProtectionOk) {
        call.respond(HttpStatusCode.Forbidden)
        return@onCall
      }
    }
  }
}

private fun isUpgradeRequest(req: ApplicationRequest): Boolean {
  // A Connection header may list several comma-separated options, so "keep-alive, Upgrade" counts
  // as an upgrade request, whatever its case.
  val values = req.call.request.headers.getAll(HttpHeaders.Connection) ?: return false
  return values.any { value ->
    value.split(',').any { it.trim().equals("upgrade", ignoreCase = true) }
  }
}

private fun headerContains(req: ApplicationRequest, key: String, value: String): Boolean {
  // The match is exact and case-sensitive; any one of several repeated header values is enough,
  // and an absent header fails.
  return req.call.request.headers.getAll(key)?.any { it == value } ?: false
}

private fun isStateChangingMethod(req: ApplicationRequest): Boolean {
  return when (req.httpMethod) {
    // GET, HEAD, OPTIONS and other methods skip the token check unless they are upgrade requests.
    HttpMethod.Post, HttpMethod.Put, HttpMethod.Patch, HttpMethod.Delete -> true
    else -> false
  }
}

private fun generateToken(): String {
  val rnd = SecureRandom()
  // 256 random bytes encode to 344 Base64 characters, padding included.
  val bytes = ByteArray(256)
  rnd.nextBytes(bytes)
  return Base64.getEncoder().encodeToString(bytes)
}
