/*
 * Copies the source file to the target address through the supplied FsApi when invoked.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.unwrap
import kotlinx.coroutines.CoroutineScope

internal class FSDFileSystemProviderCopy(private val sourceAddr: FileAddress,
                                private val targetAddr: FileAddress) {
    suspend operator fun invoke(scope: CoroutineScope, fsApi: FsApi) {
        // Only each address's path reaches copyFile, with OpenMode.Create.
        unwrap(fsApi.copyFile(sourceAddr.path, targetAddr.path, OpenMode.Create))
    }
}
