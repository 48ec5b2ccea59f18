/*
 * Deletes the file at the given address through the file-system API.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.unwrap

internal suspend fun deleteFile( api: FsApi, fileAddress: FileAddress) {
  unwrap(api.delete(fileAddress.path, false))
}
