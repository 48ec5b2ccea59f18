package fleet.backend

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import fleet.api.FileAddress
import fleet.backend.fs.CodeChangeGuard
import java.util.concurrent.ConcurrentHashMap

/**
 * The file changes of a dry run: while attached, the file system records writes, moves and deletes here
 * instead of doing them. A moved file keeps its content and its entry under its original address.
 */
class DiffCollector {
  val addedFiles: MutableMap<FileAddress, String> = ConcurrentHashMap()
  val addedDirs: MutableMap<FileAddress, VirtualFile> = ConcurrentHashMap()
  val deletedFiles: MutableSet<FileAddress> = ConcurrentHashMap.newKeySet()

  /** Original address to the address the file has now. */
  val movedFiles: MutableMap<FileAddress, FileAddress> = ConcurrentHashMap()

  /** Starts the dry run of this collector; it ends when [disposable] is disposed. */
  fun attach(disposable: Disposable) {
    CodeChangeGuard.dryRun(this, disposable)
  }

  /** The address that the file now at [address] had before the dry run. */
  fun getOriginalAddress(address: FileAddress): FileAddress = getKeyByValue(movedFiles, address) ?: address

  fun moveFile(source: FileAddress, target: FileAddress) {
    val original = getOriginalAddress(source)
    movedFiles.remove(original)
    deletedFiles.remove(target)
    // a file moved back to where it was is no move at all
    if (original != target) movedFiles[original] = target
  }

  fun deleteFile(address: FileAddress) {
    val original = getOriginalAddress(address)
    movedFiles.remove(original)
    addedFiles.remove(original)
    addedDirs.remove(original)
    deletedFiles.add(original)
  }
}
