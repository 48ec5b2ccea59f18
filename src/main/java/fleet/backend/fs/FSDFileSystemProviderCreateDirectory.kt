/*
 * Creates the directory at the given address when invoked, by passing its path to the supplied
 * FsApi's createDirectoryAll.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.unwrap
import kotlinx.coroutines.CoroutineScope

internal class FSDFileSystemProviderCreateDirectory(private val addr: FileAddress) {
    suspend operator fun invoke(scope: CoroutineScope, fsApi: FsApi) {
        unwrap(fsApi.createDirectoryAll(addr.path))
    }
}
