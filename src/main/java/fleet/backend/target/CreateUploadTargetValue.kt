package fleet.backend.target

import fleet.api.FsApi
import fleet.api.ProtocolPath
import fleet.backend.fs.remotePathForLocalPath
import fleet.backend.fs.uploadFileOrDir
import fleet.backend.workspace.globalFleetConnection
import org.jetbrains.concurrency.AsyncPromise
import java.nio.file.Path
import kotlin.io.path.pathString

/**
 * Uploads the local file or directory to the remote root and resolves [promise] with the resulting remote path.
 */
internal suspend fun CreateUploadTargetValue(
  localPath: String,
  remoteRoot: ProtocolPath,
  receiver: FleetExecApiTargetEnvironmentRequest.ExecApiVolume,
  promise: AsyncPromise<String>,
) {
  val localRoot = Path.of(localPath)
  // Only the last name segment of the local path is kept, so same-named files from different
  // folders map to the same remote path.
  val path = remotePathForLocalPath(remoteRoot, localRoot.fileName.pathString)
  val connection = globalFleetConnection
  val hostId = receiver.request.projectRootFileAddress.hostId
  try {
    val api = connection.waitForServiceWithTimeout(FsApi::class, hostId)
    api.uploadFileOrDir(localRoot, path)
    // Reached only after the upload returns; if it throws, the promise is rejected with the error.
    promise.setResult(path.joinToString())
  }
  catch (e: Throwable) {
    promise.setError(e)
    throw e
  }
}
