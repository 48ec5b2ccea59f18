/*
 * Moves the source path to the target path through the filesystem API with OpenMode.Create, then
 * unwraps the result.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.unwrap

internal suspend fun moveFile(api: FsApi, sourceAddr: FileAddress, targetAddr: FileAddress) {
  api.moveFile(sourceAddr.path, targetAddr.path, OpenMode.Create).unwrap()
}
