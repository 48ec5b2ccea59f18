/*
 * Downloads one library as a function of a progress indicator: the reference's file is fetched
 * into a local path derived from the protocol path's name, then marked finished and the path
 * returned.
 */
package fleet.backend.fs

import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import fleet.api.ProtocolPath
import java.nio.file.Path
import java.util.concurrent.CancellationException

private class LibraryDownloader(
  private val reference: FleetLibrariesCache.LibReference,
  private val protocolPath: ProtocolPath,
) : (ProgressIndicator) -> Path {

  override fun invoke(indicator: ProgressIndicator): Path {
    try {
      val localPath = reference.generateLocalPath(protocolPath.name)
      FleetLibrariesCache.LibReference.download(reference.fileAddress, localPath, indicator)
      // Runs only after download returns normally, so a failed download never marks the reference
      // finished.
      reference.downloadFinished(localPath)
      return localPath
    }
    catch (e: Throwable) {
      // Cancellation is rethrown without being logged
      if (e !is CancellationException && e !is ProcessCanceledException) {
        FleetLibrariesCache.log.error(e) { "Couldn't download library ${reference.fileAddress}" }
      }
      // Every failure, logged or not, still propagates to the caller.
      throw e
    }
  }
}
