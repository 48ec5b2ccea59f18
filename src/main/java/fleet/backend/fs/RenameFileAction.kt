/*
 * Renames a file by moving it to a path named newName under the parent's path, then unwraps the
 * move result.
 */
package fleet.backend.fs

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.unwrap

suspend fun renameFileAction(api: FsApi, fsdAddress: FileAddress, parentFileAddress: FileAddress, newName: String) {
  // The target path comes from parentFileAddress, not from fsdAddress, so the caller must pass the
  // real parent.
  api.moveFile(fsdAddress.path, parentFileAddress.path.child(newName), OpenMode.Create).unwrap()
}
