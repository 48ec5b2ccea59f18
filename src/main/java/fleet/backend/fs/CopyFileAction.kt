package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.unwrap

class CopyFileAction(
  private val fsdAddress: FileAddress,
  private val newParentFileAddress: FileAddress,
  private val file: VirtualFile,
) {

  suspend operator fun invoke(api: FsApi) {
    // The copy keeps the source's file name under the new parent, opened with OpenMode.Create.
    unwrap(api.copyFile(fsdAddress.path,
                        newParentFileAddress.path.child(file.name),
                        OpenMode.Create))
  }
}
