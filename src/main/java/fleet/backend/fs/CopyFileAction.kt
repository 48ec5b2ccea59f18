/*
 * Copies a file into another directory, either through an FsApi call that keeps the file's name or
 * through java.nio between two given paths.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile
import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.OpenMode
import fleet.api.ProtocolPath
import fleet.api.unwrap
import java.nio.file.Files

class CopyFileAction(
  private val fsdAddress: FileAddress,
  private val newParentFileAddress: FileAddress,
  private val file: VirtualFile,
) {

  suspend operator fun invoke(api: FsApi) {
    // The target is the new parent's path plus the file's own name, so the copy keeps its name.
    unwrap(api.copyFile(fsdAddress.path,
                        newParentFileAddress.path.child(file.name),
                        OpenMode.Create))
  }
}

// The copy of NioFsApi (the VFS copy above holds the name CopyFileAction).
internal class NioCopyFileAction(private val source: ProtocolPath, private val target: ProtocolPath) : () -> Unit {
  override fun invoke() {
    // With no copy options, Files.copy throws FileAlreadyExistsException if the target already
    // exists.
    Files.copy(source.toNio(), target.toNio())
  }
}
