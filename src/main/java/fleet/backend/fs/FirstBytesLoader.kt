/*
 * Invoking the loader returns the wrapped virtual file's content bytes from VfsUtil.loadBytes.
 */
package fleet.backend.fs

import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

internal class FirstBytesLoader(private val vFile: VirtualFile) {
  operator fun invoke(): ByteArray = VfsUtil.loadBytes(vFile)
}
