/*
 * Moves a file under a new parent directory through an FsApi, keeping the file's name.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.unwrap

internal class MoveFileLambda(
  private val fsdAddress: FileAddress,
  private val newParentFileAddress: FileAddress,
  private val file: VirtualFile,
) {
  suspend operator fun invoke(fsd: FsApi) {
    // Only paths are passed: the source comes from fsdAddress, and the target is
    // newParentFileAddress joined with file.name.
    fsd.moveFile(
      fsdAddress.path,
      newParentFileAddress.path.child(file.name),
      OpenMode.Create
    ).unwrap()
  }
}
