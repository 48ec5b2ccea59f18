/*
 * Splits a stream of byte blobs into text lines and emits each finished line, built by decodeLines
 * from the buffered pieces, to the downstream collector. The pending pieces and the
 * carriage-return flag are kept in shared Ref holders, so a line or a CR-LF pair split across
 * blobs is completed on a later emit call.
 */
package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.flow.FlowCollector
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

internal class LinesCollector(
  private val consumeLineFeed: Ref.BooleanRef,
  private val buffer: Ref.ObjectRef<ArrayList<ByteArray>>,
  private val collector: FlowCollector<String>,
  private val charset: Charset,
) : FlowCollector<Blob> {
  override suspend fun emit(value: Blob) {
    val bytes = value.bytes
    var lastIndex = 0
    bytes.forEachIndexed { index, byte ->
      val newLine = when {
        byte == '\r'.code.toByte() -> {
          consumeLineFeed.element = true
          true
        }

        // a line feed right after a carriage return belongs to the same line break
        byte == '\n'.code.toByte() -> if (consumeLineFeed.element) {
          // Skips the LF byte. For example, with bytes a, CR, LF, b, the CR sets lastIndex to 2,
          // this makes it 3, and the next line starts at b.
          lastIndex++
          consumeLineFeed.element = false
          false
        }
        else {
          consumeLineFeed.element = false
          true
        }

        else -> {
          consumeLineFeed.element = false
          false
        }
      }
      if (newLine) {
        buffer.element.add(bytes.copyOfRange(lastIndex, index))
        collector.emit(decodeLines(charset, buffer.element))
        buffer.element = ArrayList()
        lastIndex = index + 1
      }
    }
    // keep the unfinished tail for the next blob
    val line = bytes.copyOfRange(lastIndex, bytes.size)
    if (line.isNotEmpty()) {
      buffer.element.add(line)
    }
  }
}
