/*
 * Runs a JDK HttpServer on loopback with three handlers and checks FleetHttpRequest against it.
 * The handlers serve fixed random bytes, echo the request body, and answer 404. Downloads go
 * either to a path with progress reports or to a Blob channel, and posts return the response text.
 * A failed download must throw without leaving a file. Each test instance gets its own server,
 * stopped after the test.
 */
package fleet.net

import com.sun.net.httpserver.HttpServer
import fleet.rpc.core.Blob
import java.net.ConnectException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class FleetHttpRequestTest {
  /**
   * Seed 1 yields the same 200 000 bytes on every run, so the served bytes and the expected bytes
   * match.
   */
  private val content = Random(1).nextBytes(200_000)

  /**
   * Port 0 lets the system pick a free port, which url reads back through server.address.
   */
  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    createContext("/file") { ex -> ex.sendResponseHeaders(200, content.size.toLong()); ex.responseBody.use { it.write(content) } }
    createContext("/echo") { ex ->
      val body = ex.requestBody.readBytes()
      ex.sendResponseHeaders(200, body.size.toLong())
      ex.responseBody.use { it.write(body) }
    }
    // The declared length 9 equals the byte count of "not found".
    createContext("/missing") { ex -> ex.sendResponseHeaders(404, 9); ex.responseBody.use { it.write("not found".toByteArray()) } }
    start()
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  @AfterEach
  fun stop() = server.stop(0)

  @Test
  fun `download to a file reports progress up to the content length`(@TempDir dir: Path) = runBlocking {
    val progress = Channel<HttpRequestProgress>(Channel.UNLIMITED)
    val target = FleetHttpRequest.downloadFileToPath(url("/file"), dir.resolve("out.bin"), progress)
    // Closing the unlimited channel lets toList end after the buffered reports.
    progress.close()
    assertArrayEquals(content, Files.readAllBytes(target))
    val reports = progress.toList()
    // The last report must show all bytes received out of the full length.
    assertEquals(HttpRequestProgress(content.size.toLong(), content.size.toLong()), reports.last())
    // Reports must arrive in order of bytes received, never going back.
    assertEquals(reports.sortedBy { it.bytesReceived }, reports)
  }

  @Test
  fun `download to a channel sends the body as blobs and closes it`() = runBlocking {
    val blobs = Channel<Blob>(Channel.UNLIMITED)
    // The function itself must close the channel, or toList below would never return.
    FleetHttpRequest.downloadFileToChannel(url("/file"), blobs)
    assertArrayEquals(content, blobs.toList().fold(ByteArray(0)) { acc, blob -> acc + blob.bytes })
  }

  @Test
  fun `post sends the body and returns the answer`() = runBlocking {
    assertEquals("{\"a\":1}", FleetHttpRequest.postString(url("/echo"), "{\"a\":1}"))
  }

  @Test
  fun `a failed download throws and leaves no file`(@TempDir dir: Path) = runBlocking {
    val target = dir.resolve("out.bin")
    // A 404 answer is expected to surface as a ConnectException.
    assertThrows<ConnectException> { FleetHttpRequest.downloadFileToPath(url("/missing"), target) }
    assertFalse(Files.exists(target))
  }
}
