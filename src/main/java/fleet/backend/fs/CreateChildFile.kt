/*
 * Creates a named file inside the directory at the given address through the file-system API, then
 * returns a virtual file for it under the parent.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VirtualFile

import fleet.api.FileAddress
import fleet.api.FsApi
import fleet.api.createFile
import fleet.api.unwrap

internal suspend fun createChildFile(api: FsApi, fileAddress: FileAddress, name: String, parent: VirtualFile): FSDVirtualFile {
  val childPath = fileAddress.path.child(name)
  unwrap(api.createFile(childPath))
  return FSDVirtualFile(parent, name)
}
