/*
 * Runs one InputStream.read into the given buffer as a suspend lambda, returning its byte count.
 */
package fleet.api

import kotlinx.coroutines.CoroutineScope
import java.io.InputStream

internal class ReadSuspendLambda(private val inputStream: InputStream, private val buffer: ByteArray) : suspend (CoroutineScope) -> Int {
  override suspend fun invoke(p1: CoroutineScope): Int = inputStream.read(buffer)
}
