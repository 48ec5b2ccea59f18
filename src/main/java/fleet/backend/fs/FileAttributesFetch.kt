/*
 * Wraps a remote attribute lookup as a no-argument function: each call sends an RPC to the host in
 * the view's address and returns that path's attributes or null.
 */
package fleet.backend.fs

import fleet.api.FileAttributes
import fleet.api.fileAttributesOrNull

class FileAttributesFetch(
  private val view: FSDFileSystemProvider.FSDFileAttributesView,
  private val provider: FSDFileSystemProvider
) : () -> FileAttributes? {
  override fun invoke(): FileAttributes? =
    fsRpcCall(view.fileAddress.hostId,
              MissingFsdStrategy.PropagateException,
              provider.dryRunSession) { api ->
      api.fileAttributesOrNull(view.fileAddress.path)
    }
}
