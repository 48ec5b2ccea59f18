/*
 * Implements a java.nio FileChannel over an fsd host file held entirely in memory. All channel
 * data lives in one immutable State value, which every operation replaces with a copy; its byte
 * array may be longer than the logical size kept in limit. Reads copy from that array, writes grow
 * it to the larger of the needed end and twice its old size, and truncate only lowers limit.
 * Nothing reaches the host until close, when implCloseChannel picks a close step by the options
 * and by whether the content changed or shrank.
 */
package fleet.backend.fs

import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.runBlocking
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.NonReadableChannelException
import java.nio.channels.NonWritableChannelException
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import java.nio.file.OpenOption
import java.nio.file.StandardOpenOption

/**
 * A channel over the whole content of a file of a fsd host, held in memory: reads and writes change only [state];
 * on close a changed content is written back to the host (or the file deleted, with DELETE_ON_CLOSE).
 */
class FSDFileChannel(@Volatile var state: State) : FileChannel() {
  data class OpenOptions(
    val read: Boolean,
    val write: Boolean,
    val append: Boolean,
    val create: Boolean,
    val createNew: Boolean,
    val truncateExisting: Boolean,
    val deleteOnClose: Boolean,
  ) {
    companion object {
      fun of(options: Set<OpenOption>): OpenOptions {
        // APPEND counts as writing even without WRITE.
        val write = StandardOpenOption.WRITE in options || StandardOpenOption.APPEND in options
        return OpenOptions(
          read = StandardOpenOption.READ in options || !write,
          write = write,
          append = StandardOpenOption.APPEND in options,
          create = write && StandardOpenOption.CREATE in options,
          createNew = write && StandardOpenOption.CREATE_NEW in options,
          truncateExisting = write && StandardOpenOption.TRUNCATE_EXISTING in options,
          deleteOnClose = StandardOpenOption.DELETE_ON_CLOSE in options,
        )
      }
    }
  }

  /** [limit] is the size of the content; [contents] may be longer. [originalSize] is the size the file had when opened. */
  data class State(
    val fsApi: FsApi,
    val path: ProtocolPath,
    val position: Int,
    val contents: ByteArray,
    val options: OpenOptions,
    val limit: Long = if (options.truncateExisting) 0L else contents.size.toLong(),
    val originalSize: Int = contents.size,
    val modified: Boolean = options.truncateExisting || options.create || options.createNew,
  )

  fun ensureOpen() {
    if (!isOpen) throw java.nio.channels.ClosedChannelException()
  }

  fun ensureReadable() {
    if (!state.options.read) throw NonReadableChannelException()
  }

  private fun ensureWritable() {
    if (!state.options.write) throw NonWritableChannelException()
  }

  fun contents(): ByteArray = state.contents

  fun asInt(value: Long): Int {
    // Positions are byte-array indices, so a value above Int.MAX_VALUE becomes an IOException
    // instead of wrapping.
    if (value > Int.MAX_VALUE) throw IOException("An in-memory file channel can't reach position $value")
    return value.toInt()
  }

  override fun read(dst: ByteBuffer): Int {
    ensureOpen()
    // Returns -1 once the position reaches the logical size, even when the array holds more bytes.
    if (state.position >= state.limit) return -1
    // ReadCopy returns how many bytes it copied, and the position advances by that count.
    return ReadCopy(this, dst, state.position.toLong())().also { state = state.copy(position = state.position + it) }
  }

  override fun read(dst: ByteBuffer, position: Long): Int {
    ensureOpen()
    if (position >= state.limit) return -1
    // A positional read leaves the channel's own position as it was.
    return ReadCopy(this, dst, position)()
  }

  override fun read(dsts: Array<out ByteBuffer>, offset: Int, length: Int): Long {
    var total = 0L
    // Reads buffer by buffer and returns -1 only when the first read already hit the end;
    // otherwise it returns the bytes gathered so far.
    for (dst in dsts.copyOfRange(offset, offset + length)) {
      val read = read(dst)
      if (read < 0) return if (total == 0L) -1 else total
      total += read
    }
    return total
  }

  override fun write(src: ByteBuffer): Int {
    ensureOpen()
    // In append mode each write goes to the current end whatever the position, and the position
    // then moves past the written bytes.
    val position = if (state.options.append) state.limit else state.position.toLong()
    return write(src, position).also { state = state.copy(position = asInt(position) + it) }
  }

  override fun write(src: ByteBuffer, position: Long): Int {
    ensureOpen()
    ensureWritable()
    val count = src.remaining()
    val end = asInt(position + count)
    // Example: a 10-byte array written up to end 15 grows to 20 bytes, and written up to end 25
    // grows to 25.
    val contents = if (end > state.contents.size) state.contents.copyOf(maxOf(end, state.contents.size * 2)) else state.contents
    src.get(contents, asInt(position), count)
    // limit only grows here, and every write marks the content modified.
    state = state.copy(contents = contents, limit = maxOf(state.limit, end.toLong()), modified = true)
    return count
  }

  override fun write(srcs: Array<out ByteBuffer>, offset: Int, length: Int): Long =
    srcs.copyOfRange(offset, offset + length).sumOf { write(it).toLong() }

  override fun position(): Long = state.position.toLong()

  override fun position(newPosition: Long): FileChannel = also { PositionUpdate(this, newPosition)() }

  override fun size(): Long = state.limit

  override fun truncate(size: Long): FileChannel {
    ensureOpen()
    ensureWritable()
    require(size >= 0L) { "Negative size: $size" }
    // Only shrinking changes limit and marks the content modified; the position is clamped to size
    // in either case.
    if (size < state.limit) state = state.copy(limit = size, modified = true)
    if (state.position > size) state = state.copy(position = asInt(size))
    return this
  }

  /**
   * Nothing to flush, since the content stays in memory until close.
   */
  override fun force(metaData: Boolean) {}

  override fun transferTo(position: Long, count: Long, target: WritableByteChannel): Long {
    // The range is clipped to the logical size, and one write to the target is made.
    val end = minOf(state.limit, position + count)
    if (position >= end) return 0
    return target.write(ByteBuffer.wrap(state.contents, asInt(position), asInt(end - position))).toLong()
  }

  override fun transferFrom(src: ReadableByteChannel, position: Long, count: Long): Long {
    // Reads until count bytes are buffered or the source ends, then writes them at position
    // through the positional write.
    val buffer = ByteBuffer.allocate(asInt(count))
    while (buffer.hasRemaining() && src.read(buffer) >= 0) Unit
    buffer.flip()
    return write(buffer, position).toLong()
  }

  override fun map(mode: MapMode, position: Long, size: Long): MappedByteBuffer = throw UnsupportedOperationException()

  override fun lock(position: Long, size: Long, shared: Boolean): FileLock = throw UnsupportedOperationException()

  override fun tryLock(position: Long, size: Long, shared: Boolean): FileLock = throw UnsupportedOperationException()

  override fun implCloseChannel() {
    val state = state
    // Only the bytes up to limit go back to the host; the spare capacity of the array is dropped.
    val resultData = state.contents.copyOf(state.limit.toInt())
    globalFleetConnection.runBlocking { connection ->
      when {
        // Deletion takes precedence over any write.
        state.options.deleteOnClose -> CloseDeleteStep(this@FSDFileChannel)(connection)
        // An unmodified file is left as it is on the host.
        !state.modified -> Unit
        // A shorter content is written to a new file, so that no tail of the old one stays.
        resultData.size < state.originalSize -> CloseRecreateStep(this@FSDFileChannel, resultData)(connection)
        // A file opened with CREATE or CREATE_NEW that did not shrink goes to CloseWriteStep; any
        // other modified content of at least the original size goes to CloseBlobStep.
        state.options.create || state.options.createNew -> CloseWriteStep(this@FSDFileChannel, resultData)(connection)
        else -> CloseBlobStep(this@FSDFileChannel, resultData)(connection)
      }
    }
  }
}
