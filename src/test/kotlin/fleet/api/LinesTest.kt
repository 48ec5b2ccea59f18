/*
 * Tests the lines extension on a Flow of Blob, which decodes a byte stream into text lines. The
 * helper turns each string argument into one blob, so the arguments decide where the blob
 * boundaries fall.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LinesTest {
  private fun lines(vararg chunks: String) =
    runBlocking { flowOf(*chunks.map { Blob(it.toByteArray()) }.toTypedArray()).lines().toList() }

  @Test
  fun `CR, LF and CRLF each end one line, also across blobs`() {
    assertEquals(listOf("a", "b", "c", "", "d"), lines("a\nb\r\nc\r\rd"))
    // The CR at the end of "e\r" and the LF at the start of the next blob count as one CRLF, so no
    // empty line appears between "one" and "two".
    assertEquals(listOf("one", "two"), lines("on", "e\r", "\ntwo"))
    assertEquals(listOf("x", "", "y"), lines("x\n", "\ny\n"))
    assertEquals(listOf("a", "b"), lines("a\rb\n"))
  }

  @Test
  fun `a multi-byte character split between blobs is decoded whole`() {
    // "ü" takes two bytes in UTF-8, so splitting after byte 2 cuts between "f" plus the first byte
    // of "ü" and the rest.
    val bytes = "für\n".toByteArray()
    val chunks = runBlocking { flowOf(Blob(bytes.copyOfRange(0, 2)), Blob(bytes.copyOfRange(2, bytes.size))).lines().toList() }
    assertEquals(listOf("für"), chunks)
  }
}
