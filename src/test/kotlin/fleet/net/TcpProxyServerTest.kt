/*
 * Tests the TCP proxy end to end on loopback. A client socket talks to the proxy, the proxy
 * reaches the target port through a TCPSocketApi, and the target is an echo server that accepts
 * one connection. LoopbackTcpSocketApi opens a real socket and pumps Blobs both ways in the shared
 * scope. The test checks that bytes echo back in both directions, that a client half-close drains
 * everything, and that the proxy reports the closed connection by the client's port.
 */
package fleet.net

import fleet.api.TCPSocketApi
import fleet.rpc.core.Blob
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TcpProxyServerTest {
  /** Opens real sockets on loopback, as a file-system host would on its own machine. */
  private class LoopbackTcpSocketApi(val scope: CoroutineScope) : TCPSocketApi {
    override suspend fun openSocket(port: Int, input: ReceiveChannel<Blob>, output: SendChannel<Blob>) {
      val socket = withContext(Dispatchers.IO) { Socket(InetAddress.getLoopbackAddress(), port) }
      // The pumps run in the given scope, so openSocket returns as soon as the socket is
      // connected.
      scope.launch(Dispatchers.IO) {
        val writer = launch {
          for (blob in input) socket.getOutputStream().write(blob.bytes)
          // Once input is closed and drained, half-closing sends EOF to the peer while reading
          // continues.
          socket.shutdownOutput()
        }
        val buffer = ByteArray(1024)
        while (true) {
          val n = socket.getInputStream().read(buffer)
          if (n < 0) break
          // The buffer is reused, so each Blob gets a copy of only the n bytes read.
          output.send(Blob(buffer.copyOf(n)))
        }
        // After the peer's EOF, output is closed first, then the writer is awaited, and only then
        // is the socket closed.
        output.close()
        writer.join()
        socket.close()
      }
    }
  }

  @Test
  fun `relay moves bytes both ways and reports the closed connection`() = runBlocking {
    val echo = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    thread {
      // Echoes through a 16-byte buffer until the client's EOF, then closes the connection.
      echo.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream(), 16) }
    }
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val reporters = Channel<TcpProxyMessage>(Channel.UNLIMITED)
    // The proxy forwards to the echo server's port and sends connection events to reporters.
    val proxy = startTcpProxyServer(scope, LoopbackTcpSocketApi(scope), echo.localPort, null, reporters)
    withTimeout(10_000) {
      withContext(Dispatchers.IO) {
        Socket("localhost", proxy.localPort).use { client ->
          client.soTimeout = 10_000
          client.getOutputStream().write("hello".toByteArray())
          // readNBytes(5) blocks until exactly the echoed hello has come back.
          assertEquals("hello", String(client.getInputStream().readNBytes(5)))
          client.getOutputStream().write(" world".toByteArray())
          // The half-close travels through the proxy to the echo server, which then closes, so
          // readAllBytes ends with the rest.
          client.shutdownOutput()
          assertEquals(" world", String(client.getInputStream().readAllBytes()))
          assertEquals(client.localPort, (reporters.receive() as TcpProxyMessage.RemoveConnection).port)
        }
      }
    }
    proxy.job.cancel()
    scope.cancel()
    echo.close()
  }
}
