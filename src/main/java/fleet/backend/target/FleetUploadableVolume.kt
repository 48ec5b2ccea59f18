/*
 * Presents a local upload root as a target-environment volume whose files end up on a Fleet host.
 * resolveTargetPath picks one of three routes: a direct conversion when the volume is on the same
 * host, the target mapper when it can rewrite the local path, or else a child of the remote target
 * root. upload repeats the first two checks and skips copying in those cases, because the paths
 * are already reachable. Otherwise it resolves the remote root address and blocks while the host's
 * FsApi copies the file or directory.
 */
package fleet.backend.target

import com.intellij.execution.ExecutionException
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetProgressIndicator
import com.intellij.util.PathMapper
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.HostId
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.backend.fs.asFileAddress
import fleet.backend.fs.convertVirtualFilePathToPathOnRemote
import fleet.backend.fs.fromPathOnRemote
import fleet.backend.fs.fromVirtualFilePath
import fleet.backend.fs.uploadFileOrDir
import fleet.backend.workspace.globalFleetConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.nio.file.Path

internal class FleetUploadableVolume(
  private val coroutineScope: CoroutineScope,
  private val hostId: HostId,
  private val tempRoot: String,
  private val localMode: Boolean,
  private val uploadRoot: TargetEnvironment.UploadRoot,
  targetOs: Os?,
  private val targetMapper: PathMapper?,
) : TargetEnvironment.UploadableVolume {
  override val localRoot: Path get() = uploadRoot.localRootPath

  override val targetRoot: String
    get() = (uploadRoot.targetRootPath as TargetEnvironment.TargetPath.Temporary).parentDirectory ?: tempRoot

  private val rootOnTarget: ProtocolPath =
    FileAddress.fromVirtualFilePath(targetRoot)?.path ?: ProtocolPath.of(targetRoot, targetOs ?: Os.Linux)

  private fun resolveLocalPath(relativePath: String): Path {
    return localRoot.resolve(relativePath).toAbsolutePath()
  }

  private val isLocalVolume: Boolean
    get() = localMode || hostId == localRoot.asFileAddress()?.hostId

  //pathOnRemote
  override fun resolveTargetPath(relativePath: String): String {
    val path = resolveLocalPath(relativePath)
    return if (isLocalVolume) {//判断是否处于本地模式或本地主机
      convertVirtualFilePathToPathOnRemote(path) //将虚拟文件路径转换为远程路径
    }
    else if (targetMapper?.canReplaceLocal(path.toString()) == true) {
      targetMapper.convertToRemote(path.toString())
    }
    else {
      // For example, relativePath "a/b" becomes the child a/b of rootOnTarget, joined back into a
      // string.
      rootOnTarget.child(relativePath).joinToString()
    }
  }

  override fun upload(relativePath: String, targetProgressIndicator: TargetProgressIndicator) {
    if (isLocalVolume) return
    if (targetMapper?.canReplaceLocal(resolveLocalPath(relativePath).toString()) == true) {
      //路径可由targetMapper直接映射，无需上传
      return
    }
    // Both a missing address and an address without a path end in the same ExecutionException.
    val remoteRootAddress = FileAddress.fromVirtualFilePath(targetRoot) ?: FileAddress.fromPathOnRemote(hostId, targetRoot)
    remoteRootAddress
    ?: throw ExecutionException("Cannot find root [$targetRoot] on the remote [$hostId]")
    val remotePath = remoteRootAddress.path
                     ?: throw ExecutionException("Cannot find root [$targetRoot] on the remote [$hostId]")
    // Blocks the calling thread on the scope's context until the service for the root's host is
    // found and the upload finishes.
    return runBlocking(coroutineScope.coroutineContext) {
      targetProgressIndicator.addSystemLine("Uploading ${localRoot.resolve(relativePath)}")
      val fsApi = globalFleetConnection.waitForServiceWithTimeout(FsApi::class, remoteRootAddress.hostId)
      fsApi.uploadFileOrDir(localRoot, remotePath, relativePath)
    }
  }
}
