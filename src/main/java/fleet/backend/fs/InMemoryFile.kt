package fleet.backend.fs

import fleet.api.IOError
import fleet.api.RpcResult
import fleet.api.writeAllBlobIOError
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.SendChannel

/** Streams the in-memory file content as UTF-8 bytes into [byteStream]. */
internal suspend fun writeInMemoryFile(byteStream: SendChannel<RpcResult<Blob, IOError>>, inMemoryFile: String) {
  // The whole string is encoded at once; an empty string gives an empty stream.
  byteStream.writeAllBlobIOError(inMemoryFile.byteInputStream())
}
