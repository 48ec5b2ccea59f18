/*
 * Deletes the addressed path through the filesystem API and unwraps the result.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.unwrap

internal suspend fun deleteFileRecursively(api: FsApi, addr: FileAddress) {
  api.delete(addr.path, true).unwrap()
}
