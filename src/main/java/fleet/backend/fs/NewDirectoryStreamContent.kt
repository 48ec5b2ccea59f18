/*
 * Lists a directory through FsApi and turns each entry name into an FsdNioPath on the provider's
 * file system, keeping only the entries the optional NIO filter accepts.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.child
import fleet.api.listDirectoryOrNull
import java.nio.file.DirectoryStream
import java.nio.file.Path

internal class NewDirectoryStreamContent(
  private val fileAddress: FileAddress,
  private val provider: FSDFileSystemProvider,
  private val filter: DirectoryStream.Filter<in Path>?,
) {
  suspend operator fun invoke(
    api: FsApi,
  ): List<FsdNioPath> {
    val path = fileAddress.path
    val infos = api.listDirectoryOrNull(path, false)
    // A null listing gives an empty result rather than an error.
    if (infos == null) {
      return emptyList()
    }
    return infos.map {
      FsdNioPath(provider.fs, fileAddress.child(it.name))
    }.filter { fsdNioPath ->
      filter == null || filter.accept(fsdNioPath)
    }
  }
}
