/*
 * Reads a symlink's target on the host and returns it as a platform path on the same host; when
 * the host reports a failure, it logs a warning and returns null.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.RpcResult

internal suspend fun resolveSymLink(api: FsApi, fileAddress: FileAddress, file: VirtualFile): String? =
  when (val result = api.readSymlink(fileAddress.path)) {
    is RpcResult.Success -> toVirtualFilePath(FileAddress(fileAddress.hostId, result.value))
    is RpcResult.Failure -> {
      FSDFileSystem.logger.warn { "Cannot resolve symlink ${file.path}: ${result.error}" }
      null
    }
  }
