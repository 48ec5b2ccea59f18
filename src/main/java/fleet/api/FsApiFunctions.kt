@file:JvmName("FsApiFunctions")

package fleet.api

import fleet.rpc.core.Blob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

private const val BLOB_SIZE = 64 * 1024

/** Creates the file at [path] with [bytes]; fails if it exists. */
suspend fun FsApi.createFile(path: ProtocolPath, bytes: ByteArray = ByteArray(0)): RpcResult<Unit, IOError> = coroutineScope {
  val byteStream = Channel<Blob>()
  val completion = Channel<RpcResult<Unit, IOError>>(1)
  launch(block = CreateFileLambda(byteStream, bytes))
  createFile(path, byteStream, completion)
  completion.receive()
}

/** Writes [bytes] to the file at [path] and returns the hash of the new content; an error is thrown. */
suspend fun FsApi.writeFileAndUnwrap(path: ProtocolPath, bytes: ByteArray, openMode: OpenMode = OpenMode.Create): Blob = coroutineScope {
  val byteStream = Channel<Blob>()
  val completion = Channel<RpcResult<Blob, IOError>>(1)
  launch(block = AdaptWriteLambda(byteStream, bytes))
  writeFile(path, byteStream, null, openMode, completion)
  completion.receive().unwrap()
}

/** The whole content of the file at [path]; an error is thrown (a missing file as NoSuchFileException). */
suspend fun readFileAndUnwrap(api: FsApi, path: ProtocolPath): ByteArray = coroutineScope {
  val byteStream = Channel<RpcResult<Blob, IOError>>(Channel.BUFFERED)
  val content = async {
    ByteArrayOutputStream().also { out -> for (blob in byteStream) out.write(blob.unwrap().bytes) }.toByteArray()
  }
  val started = api.readFile(path, byteStream)
  if (started.isFailure()) content.cancel()
  started.unwrap()
  content.await()
}

suspend fun FsApi.exists(path: ProtocolPath): Boolean = fileAttributesOrNull(path) != null

suspend fun FsApi.fileAttributesOrNull(path: ProtocolPath, followSymlinks: Boolean = true): FileAttributes? =
  fileAttributes(path, followSymlinks).let { if (it is RpcResult.Success) it.value else null }

suspend fun FsApi.listDirectoryOrNull(path: ProtocolPath, withAttrs: Boolean): List<FileInfo>? =
  listDirectory(path, withAttrs).let { if (it is RpcResult.Success) it.value else null }

/** All the bytes of the stream, once its sender has closed it. */
suspend fun ReceiveChannel<Blob>.readAllBytes(): ByteArray {
  val out = ByteArrayOutputStream()
  for (blob in this) out.write(blob.bytes)
  return out.toByteArray()
}

/** Sends [bytes] in blobs and closes the channel. */
suspend fun writeAllBytes(bytesSender: SendChannel<Blob>, bytes: ByteArray) {
  for (start in bytes.indices step BLOB_SIZE) {
    bytesSender.send(Blob(bytes.copyOfRange(start, minOf(start + BLOB_SIZE, bytes.size))))
  }
  bytesSender.close()
}

/** Sends the content of [inputStream] in blobs and closes the channel; a read error is sent as an [IOError]. */
suspend fun SendChannel<RpcResult<Blob, IOError>>.writeAllBlobIOError(inputStream: InputStream) {
  val buffer = ByteArray(BLOB_SIZE)
  try {
    while (true) {
      val read = withContext(Dispatchers.IO, ReadSuspendLambda(inputStream, buffer))
      if (read < 0) break
      send(RpcResult.success(Blob(buffer.copyOf(read))))
    }
  }
  catch (e: IOException) {
    send(RpcResult.failure(IOError.Other(e.toString())))
  }
  close()
}

/** The events under [path] until the watching host closes the stream. */
fun watch(watchApi: WatchApi, path: ProtocolPath): Flow<FsEvent> = callbackFlow {
  watchApi.watch(path, channel)
  awaitClose()
}

/** The text of one line whose bytes came in [chunks]. */
fun decodeLines(charset: Charset, chunks: List<ByteArray>): String {
  val out = ByteArrayOutputStream()
  chunks.forEach(out::write)
  return String(out.toByteArray(), charset)
}

/** The lines of a byte stream; CR, LF and CRLF each end a line, and a last line without a break is kept. */
fun Flow<Blob>.lines(charset: Charset = Charsets.UTF_8): Flow<String> = flow {
  val buffer = Ref.ObjectRef<ArrayList<ByteArray>>().apply { element = ArrayList() }
  collect(LinesCollector(Ref.BooleanRef(), buffer, this, charset))
  if (buffer.element.isNotEmpty()) emit(decodeLines(charset, buffer.element))
}
