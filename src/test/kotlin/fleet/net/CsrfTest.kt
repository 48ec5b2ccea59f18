/*
 * Checks the CSRF plugin in a Ktor test application: POST requests and connection upgrades are
 * refused unless they carry the matching token header, while a plain GET passes. The token comes
 * from the Csrf element that withCSRFSecret places in the coroutine context.
 */
package fleet.net

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.testApplication
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CsrfTest {
  @Test
  fun `state-changing and upgrade requests need the token header`() {
    var token = ""
    // The token is read inside withCSRFSecret, where the Csrf context element exists; the !! fails
    // the test if it is missing.
    runBlocking { withCSRFSecret { token = coroutineContext[Csrf]!!.token } }
    // The test pins the token at 344 characters.
    assertEquals(344, token.length)
    testApplication {
      install(createCSRFApplicationPlugin(token))
      routing {
        get("/") { call.respondText("read") }
        post("/") { call.respondText("written") }
      }
      assertEquals(HttpStatusCode.Forbidden, client.post("/").status)
      // A wrong token is refused just like a missing one.
      assertEquals(HttpStatusCode.Forbidden, client.post("/") { header(fleetCSRFTokenHeaderName, "wrong") }.status)
      assertEquals("written", client.post("/") { header(fleetCSRFTokenHeaderName, token) }.body<String>())
      assertEquals(HttpStatusCode.OK, client.get("/").status)
      // A GET that asks for an Upgrade needs the token too, though a plain GET does not.
      assertEquals(HttpStatusCode.Forbidden, client.get("/") { header(HttpHeaders.Connection, "keep-alive, Upgrade") }.status)
    }
  }
}
