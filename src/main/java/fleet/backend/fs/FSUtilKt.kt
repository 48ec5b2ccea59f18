/*
 * Routes file-system RPC work for a host to one of three FsApi sources: the backend's own fsd, a
 * remote fsd reached through the connection, or NioFsApi. Either the first or the last is wrapped
 * for an active dry run session or for read-only guarding. Failures to reach a remote fsd are
 * turned into null or into a chosen exception. A recursive upload copies a local tree to a remote
 * root and skips files whose SHA-1 already matches the remote hash. A move helper puts a virtual
 * file back under an earlier name and parent.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.InvalidVirtualFileAccessException
import com.intellij.util.io.DigestUtil
import com.intellij.util.io.isDirectory
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.RpcResult
import fleet.api.name
import fleet.api.parent
import fleet.api.unwrap
import fleet.api.writeFileAndUnwrap
import fleet.backend.FleetBackend
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.runBlocking
import fleet.rpc.client.RpcClientException
import fleet.rpc.core.Blob
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.util.logging.logger
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible

private val log: KLogger by lazy { KLoggers.logger { "fleet.backend.fs.FSUtil" } }

/** The value of a success, null for a failure. */
internal fun <T, E> RpcResult<T, E>.getOrNull(): T? = (this as? RpcResult.Success)?.value

/** The names of the path, joined by '/'. */
internal fun ProtocolPath.joinToString(): String = components.joinToString("/")

/**
 * The body is erased to Function3 so it can be stored in FsRpcCallLambda, and the result is cast
 * back to T. The backend's own host is checked before useFsdFlag, so that host never goes through
 * withMissingFsdStrategy.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> fsRpcCall(
  hostId: HostId,
  missingFsdStrategy: MissingFsdStrategy,
  dryRunSessionReference: AtomicReference<DryRunSession?>? = null,
  body: suspend CoroutineScope.(FsApi) -> T
): T = globalFleetConnection.runBlocking { connection ->
  if (hostId == FleetBackend.backendFsd.hostId) {
    runWithDryRunSession(dryRunSessionReference, hostId, FleetBackend.backendFsd, body)
  }
  else if (useFsdFlag) {
    // With MissingFsdStrategy.Null an RpcClientException turns into null, which the cast hands
    // back as T.
    // The host's fsd is found in the topology; the call doesn't wait for a reconnect.
    withMissingFsdStrategy(hostId, missingFsdStrategy,
                           FsRpcCallLambda(connection, hostId, dryRunSessionReference ?: CodeChangeGuard.dryRunSession, body as Function3<*, *, *, *>)) as T
  }
  else {
    // Reached only for a host other than the backend's own when useFsdFlag is false.
    runWithDryRunSession(dryRunSessionReference, hostId, NioFsApi, body)
  }
}

/**
 * The session is read once, so a session set on the reference after this point does not affect the
 * running body.
 */
internal suspend fun <T> runWithDryRunSession(
  reference: AtomicReference<DryRunSession?>?,
  hostId: HostId,
  fsApi: FsApi,
  body: suspend CoroutineScope.(FsApi) -> T,
): T {
  // Without an explicit reference the guard's current dry run session is used
  val session = (reference ?: CodeChangeGuard.dryRunSession).get()
  // While a dry run session is active, the session's diffCollector is handed to InMemoryFsWrapper
  // along with the real API.
  val api = if (session != null) {
    InMemoryFsWrapper(hostId, fsApi, session.diffCollector)
  }
  else {
    ReadonlyGuardFsApiWrapper(fsApi)
  }
  // coroutineScope makes the body's child coroutines finish before this returns, and it passes
  // their failures on to the caller.
  return coroutineScope { body(api) }
}

/**
 * Only RpcClientException is mapped; any other exception escapes unchanged. The result is nullable
 * only because of the Null strategy.
 */
internal suspend fun <T> withMissingFsdStrategy(hostId: HostId, missingFsdStrategy: MissingFsdStrategy, body: suspend () -> T): T? {
  try {
    return body()
  }
  catch (e: RpcClientException) {
    return when (missingFsdStrategy) {
      MissingFsdStrategy.Null -> null
      MissingFsdStrategy.IOException -> { throw IOException("Cannot find FSD on host $hostId")}
      MissingFsdStrategy.InvalidVirtualFileException -> { throw InvalidVirtualFileAccessException("Cannot find FSD on host $hostId")}
      MissingFsdStrategy.PropagateException -> {throw e}
    }
  }
}

/**
 * Recursive: relativePath "" stands for localRoot itself, and each child adds its own name. For
 * example, localRoot /a with "b/c.txt" reads /a/b/c.txt and writes to remoteRoot plus [b, c.txt].
 */
suspend fun FsApi.uploadFileOrDir(localRoot: Path, remoteRoot: ProtocolPath, relativePath: String = "") {
  val fileOrDir = localRoot.resolve(relativePath)
  val remotePath = remotePathForLocalPath(remoteRoot, relativePath)
  if (fileOrDir.isDirectory()) {
    if (log.isTraceEnabled) log.trace("Creating directory on remote: ${remotePath.joinToString()}")
    createDirectoryAll(remotePath).unwrap()
    // The listing is turned into a list inside use, so the stream is closed before the recursive
    // calls start.
    val children = runInterruptible { Files.list(fileOrDir) }
    for (file in children.use { it.iterator().asSequence().toList() }) {
      val newRelativePath = if (relativePath.isNotEmpty()) {
        "$relativePath${File.separator}${file.fileName}"
      }
      else {
        file.fileName.toString()
      }
      uploadFileOrDir(localRoot, remoteRoot, newRelativePath)
    }
    return
  }
  // A file that disappears after being listed is skipped, and other I/O errors propagate.
  val content = try {
    runInterruptible { fileOrDir.readBytes() }
  }
  catch (e: java.nio.file.NoSuchFileException) {
    if (log.isWarnEnabled) log.warn("Cannot find $fileOrDir to upload. Skipping")
    return
  }

  // A failed hash lookup counts as "not present remotely", so the parent directories are created
  // before the write.
  val hash = fileHash(remotePath).getOrNull()
  val localHash = Blob(DigestUtil.sha1().digest(content))
  if (localHash == hash) return // File already exists remotely.
  if (hash == null) { // Not existing, we should create directories
    if (log.isTraceEnabled) log.trace("Creating directory on remote: ${remotePath.joinToString()}")
    createDirectoryAll(remotePath.parent()!!).unwrap()
  }
  if (log.isTraceEnabled) log.trace("Uploading file on remote: ${remotePath.joinToString()}")
  // File either never existed before or content is different. Upload new content.
  writeFileAndUnwrap(remotePath, content, openMode = OpenMode.Create)
}

/**
 * normalize drops "." and folds "..", and each remaining name becomes one component. For example,
 * "b/./d/../c.txt" gives [b, c.txt].
 */
fun remotePathForLocalPath(remoteRoot: ProtocolPath, relativePath: String): ProtocolPath =
  remoteRoot.child(Paths.get(relativePath).normalize().map { it.toString() })

// Moves the file found at newAddress back to the name and parent of oldAddress
fun moveFile(requestor: Any, newAddress: FileAddress, oldAddress: FileAddress) {
  // Throws IllegalArgumentException when no virtual file exists at newAddress.
  val newFile = requireNotNull(findVirtualFile(newAddress))
  // The rename is done before the move, so a file whose name and parent both differ ends up at
  // oldAddress.
  if (oldAddress.name != newAddress.name) newFile.rename(requestor, oldAddress.name)
  if (oldAddress.parent() != newAddress.parent()) {
    val oldParent = oldAddress.parent() as FileAddress
    val newParent = requireNotNull(findVirtualFile(oldParent))
    newFile.move(requestor, newParent)
  }
}
