package fleet.backend.fs

import com.intellij.openapi.util.io.FileAttributes
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.impl.ArchiveHandler
import com.intellij.openapi.vfs.impl.ZipHandler
import com.intellij.openapi.vfs.impl.jar.JarFileSystemImpl
import com.intellij.openapi.vfs.newvfs.VfsImplUtil
import com.intellij.util.io.ResourceHandle
import fleet.api.FileAddress
import fleet.backend.workspace.globalFleetConnection
import fleet.backend.workspace.runBlocking
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.ExecutionException
import java.util.zip.ZipFile
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
internal class FSDJarVirtualFileSystem : JarFileSystemImpl(), FsdBasedFileSystem {

  // Paths that are no Fleet file address, and roots that are not from an archive, use the default jar handling
  override fun getHandler(entryFile: VirtualFile): ArchiveHandler {
    if (FileAddress.fromVirtualFilePath(entryFile.path) == null) {
      return super.getHandler(entryFile)
    }

    val remoteZip = getRootByEntry(entryFile)
    if (remoteZip != null) {
      val remoteZipPath = extractLocalPath(remoteZip.path)
      if (!isFromArchive(remoteZipPath)) {
        return super.getHandler(entryFile)
      }
    }
    return VfsImplUtil.getHandler(this, entryFile) { createZipHandler(it) }
  }

  // A missing file, also when reported wrapped in an ExecutionException, has no attributes
  override fun getAttributes(file: VirtualFile): FileAttributes? {
    return try {
      super.getAttributes(file)
    }
    catch (e: NoSuchFileException) {
      null
    }
    catch (e: RuntimeException) {
      // Only a NoSuchFileException exactly two causes deep counts as missing; any other runtime
      // failure is rethrown.
      if (e.cause is ExecutionException && (e.cause as ExecutionException).cause is NoSuchFileException) {
        null
      }
      else throw e
    }
  }

  private class DeferredZipHandler(remotePath: String, deferredLocalPath: Deferred<Path>) : ZipHandler(remotePath) {

    // Waits for the local copy and points the handler at it
    private val ensureDownloaded: Unit by lazy {
      setFile(globalFleetConnection.runBlocking { deferredLocalPath.await() }.toFile())
    }

    private fun awaitDownload() = ensureDownloaded /*trigger lazy initialization*/

    override fun acquireZipHandle(): ResourceHandle<ZipFile> {
      // The handler was built with the remote path, so the local file must be set before the
      // superclass opens the zip.
      awaitDownload()
      return super.acquireZipHandle()
    }
  }

  private fun createZipHandler(remotePath: String): ZipHandler {
    val deferredLocalPath = FleetLibrariesCache.getLocalLibraryPathAsync(remotePath)
    /**
     * Optimization for cases where local path has been established before and may be resolved in current call
     */
    if (deferredLocalPath.isCompleted) return ZipHandler(deferredLocalPath.getCompleted().toString())
    return DeferredZipHandler(remotePath, deferredLocalPath)
  }
}

/** Whether [path] names an archive file (a jar or a zip), which the download-backed handler serves. */
private fun isFromArchive(path: String): Boolean = path.substringAfterLast('.').lowercase() in setOf("jar", "zip")
