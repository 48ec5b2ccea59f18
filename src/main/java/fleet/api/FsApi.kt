package fleet.api

import fleet.rpc.FleetApi
import fleet.rpc.core.Blob
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

/**
 * The file system of one host. Failures that a caller can expect come back as [IOError]s; streams of bytes travel
 * as channels of [Blob]s.
 */
interface FsApi : FleetApi {
  suspend fun getGreeting(): FsdGreeting

  suspend fun createTempDir(): ProtocolPath

  suspend fun userHome(): ProtocolPath

  suspend fun listDirectory(path: ProtocolPath, withAttrs: Boolean): RpcResult<List<FileInfo>, IOError>

  suspend fun canonicalize(path: ProtocolPath): RpcResult<ProtocolPath, IOError>

  suspend fun readSymlink(path: ProtocolPath): RpcResult<ProtocolPath, IOError>

  suspend fun fileAttributes(path: ProtocolPath, followSymlinks: Boolean = true): RpcResult<FileAttributes, IOError>

  suspend fun fileHash(path: ProtocolPath): RpcResult<Blob, IOError>

  suspend fun setExecutable(path: ProtocolPath, executable: Boolean): RpcResult<Unit, IOError>

  suspend fun createDirectoryAll(path: ProtocolPath): RpcResult<Unit, IOError>

  suspend fun delete(path: ProtocolPath, recursive: Boolean): RpcResult<Unit, IOError>

  suspend fun moveFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError>

  suspend fun sameFile(source: ProtocolPath, target: ProtocolPath): RpcResult<Boolean, IOError>

  suspend fun copyFile(source: ProtocolPath, target: ProtocolPath, openMode: OpenMode): RpcResult<Unit, IOError>

  suspend fun copyDirectory(source: ProtocolPath, target: ProtocolPath): RpcResult<Unit, IOError>

  /** Creates a new file from [byteStream] (empty when null); the outcome is sent to [completion]. */
  suspend fun createFile(path: ProtocolPath, byteStream: ReceiveChannel<Blob>?, completion: SendChannel<RpcResult<Unit, IOError>>)

  /** Sends the content to [byteStream] and closes it. */
  suspend fun readFile(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<Unit, IOError>

  suspend fun readFileWithAttributes(path: ProtocolPath, byteStream: SendChannel<RpcResult<Blob, IOError>>): RpcResult<FileAttributes, IOError>

  /** Writes [byteStream] to the file; [completion] gets the new content's hash or the error. */
  suspend fun writeFile(
    path: ProtocolPath,
    byteStream: ReceiveChannel<Blob>,
    expectedHash: Blob?,
    openMode: OpenMode,
    completion: SendChannel<RpcResult<Blob, IOError>>,
  )

  suspend fun detectCharset(path: ProtocolPath): RpcResult<DetectedCharset, IOError>
}

/**
 * How a write treats the target: [New] fails if it exists, [Existing] fails if it doesn't, [Create] takes either.
 */
@kotlinx.serialization.Serializable
enum class OpenMode { New, Existing, Create }

/** File-change notifications, as [WatchApi] sends them. */
interface WatchApi : FleetApi {
  suspend fun watch(path: ProtocolPath, events: SendChannel<FsEvent>)

  suspend fun watchRecursively(path: ProtocolPath, events: SendChannel<FsEvent>)
}
