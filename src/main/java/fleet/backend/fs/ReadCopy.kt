/*
 * Copies the channel's contents, starting at a given offset, into a buffer and returns the byte
 * count, or 0 when the buffer is null.
 */
package fleet.backend.fs

import java.nio.ByteBuffer

internal class ReadCopy(private val channel: FSDFileChannel, private val dst: ByteBuffer?, private val position: Long) {

  operator fun invoke(): Int {

    channel.ensureOpen()
    channel.ensureReadable()

    if (dst == null) return 0

    val readArray = channel.contents()
    // The count is the least of the bytes left in the array, the space left in dst and the room
    // before the limit: size 10, position 4, space 100 and limit 8 give 4.
    val amountToCopy = minOf(readArray.size - position, minOf(dst.remaining().toLong(), channel.state.limit - position))

    dst.put(readArray, position.toInt(), amountToCopy.toInt())

    return amountToCopy.toInt()
  }

}
