/*
 * Maps a local file path to its path on the remote target, uploading the file first when needed.
 * The local value is always the path unchanged, while the target value comes from one lazily built
 * promise. For a local file with no remote address, that promise waits for the volume's upload
 * root and then starts the upload in the request's coroutine scope.
 */
package fleet.backend.target

import com.intellij.execution.target.value.TargetValue
import com.intellij.openapi.vfs.LocalFileSystem
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.backend.fs.fromSystemDependentFilePath
import fleet.backend.fs.toPathOnRemote
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

internal class ExecApiUploadTargetValue(
  private val localPath: String,
  private val receiver: FleetExecApiTargetEnvironmentRequest.ExecApiVolume,
) : TargetValue<String> {
  override fun getLocalValue(): Promise<String> {
    return Promises.resolvedPromise(localPath)
  }

  override fun getTargetValue(): Promise<String> {
    return resolveTargetValue()
  }

  /**
   * Built once per instance, so repeated getTargetValue calls share one promise and never start a
   * second upload.
   */
  private val lazyTargetValue: Promise<String> by lazy {
    val entry = FileAddress.fromSystemDependentFilePath(localPath)
    val file = LocalFileSystem.getInstance().findFileByPath(localPath)
    // A local file without a remote address is uploaded below the upload root first
    val promise = if (entry == null && file != null) {
      receiver.uploadRootPromise.thenAsync { payload ->
        launchUpload(receiver, localPath, payload)
      }
    }
    else {
      // Without a remote address or a local file, this falls back to an empty string.
      val value = entry?.let { it.toPathOnRemote() } ?: ""
      Promises.resolvedPromise(value)
    }
    promise
  }

  private fun resolveTargetValue(): Promise<String> {
    return lazyTargetValue
  }

  private fun launchUpload(
    volume: FleetExecApiTargetEnvironmentRequest.ExecApiVolume,
    localPath: String,
    path: ProtocolPath,
  ): Promise<String> {
    // Handed to CreateUploadTargetValue inside the launched coroutine and returned at once,
    // possibly before that coroutine starts.
    val promise = AsyncPromise<String>()
    volume.request.coroutineScope.launch {
      CreateUploadTargetValue(localPath, path, volume, promise)
    }
    return promise
  }
}
